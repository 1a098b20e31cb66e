/*
 * Stand-in server (stubs/server), not the app's code: the devices' own HTTP APIs, the glasses' at 192.168.96.1 (issue: glasses).
 */
package standin.server;

public final class DeviceRoutes {
    private final StandInServer server;

    DeviceRoutes(StandInServer server) {
        this.server = server;
    }
}
