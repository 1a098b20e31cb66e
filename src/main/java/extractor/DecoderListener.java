/*
 * Receives what an extractor finds in a stream: one output per track (trackOutput), the seek map
 * listener, and the end of the track list (finishInput). Implementations use either these names
 * or track / onDisabled / onTracksEnded; each default hands over to its other name, so one of
 * each pair must be overridden.
 */
package extractor;

public interface DecoderListener {
    default DecoderSurface trackOutput(int trackId, int trackType) {
        return track(trackId, trackType);
    }

    default DecoderSurface track(int trackId, int trackType) {
        return trackOutput(trackId, trackType);
    }

    default void finishInput() {
        onTracksEnded();
    }

    default void onTracksEnded() {
        finishInput();
    }

    /** The end of the track list, under the name the transport-stream readers use. */
    default void endTracks() {
        finishInput();
    }

    default void setSeekMapListener(DiagnosticInfo info) {
        onDisabled(info);
    }

    default void onDisabled(DiagnosticInfo info) {
        setSeekMapListener(info);
    }
}
