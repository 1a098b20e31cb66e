/*
 * Stand-in server (stubs/server), not the app's code: friends, the AI companion (robots, memories, matches, posts, robot conversations), presence, voice rooms and their sockets (issue: social).
 */
package standin.server;

public final class SocialRoutes {
    private final StandInServer server;

    SocialRoutes(StandInServer server) {
        this.server = server;
    }
}
