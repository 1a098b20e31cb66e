/*
 * Stand-in server (stubs/server), not the app's code: the account routes of the low-code platform
 * (login, SMS code, register, WeChat bind, heartbeat, logout, profile), the update check and the
 * remote AI configuration (issue: stand-in server and account jobs).
 */
package standin.server;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(StandInServer server) {
        Routes r = server.routes;
    }
}
