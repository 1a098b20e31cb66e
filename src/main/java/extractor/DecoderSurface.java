/*
 * An empty type that DecoderListener.trackOutput returns for each track.
 */
package extractor;

public class DecoderSurface {
}
