/*
 * Stand-in server (stubs/server), not the app's code: the health meters' outside services, the strip analysis (issue: health meters).
 */
package standin.server;

public final class HealthRoutes {
    private final StandInServer server;

    HealthRoutes(StandInServer server) {
        this.server = server;
    }
}
