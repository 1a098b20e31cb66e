/*
 * Stand-in server (stubs/server), not the app's code: the AI and media services (chat completions, image recognition, advice, mind map, music, transcription, conversion, share, speech model files) (issue: AI services).
 */
package standin.server;

public final class AiRoutes {
    private final StandInServer server;

    AiRoutes(StandInServer server) {
        this.server = server;
    }
}
