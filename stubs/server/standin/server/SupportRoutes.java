/*
 * Stand-in server (stubs/server), not the app's code: customer service (online agents, upload, AI history, RAG manuals, support socket, kefu REST and SignalR hub) and the manual pages (issue: customer service).
 */
package standin.server;

public final class SupportRoutes {
    private final StandInServer server;

    SupportRoutes(StandInServer server) {
        this.server = server;
    }
}
