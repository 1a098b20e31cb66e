/*
 * Base of the project's subtitle decoders (ExoPlayer's SimpleSubtitleDecoder in the project's
 * form): b decodes one sample into an i_2.
 */
package C1;

public abstract class h {

    public h() {
    }

    /** Decodes the first length bytes of data; reset is true when the decoder must drop its state. */
    public abstract i_2 b(int length, byte[] data, boolean reset);
}
