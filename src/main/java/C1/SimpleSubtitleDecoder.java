/*
 * Base of the project's subtitle decoders (ExoPlayer's SimpleSubtitleDecoder in the project's
 * form): decode turns one sample into a Subtitle.
 */
package C1;

public abstract class SimpleSubtitleDecoder {

    public SimpleSubtitleDecoder() {
    }

    /** Decodes the first length bytes of data; reset is true when the decoder must drop its state. */
    public abstract Subtitle decode(int length, byte[] data, boolean reset);
}
