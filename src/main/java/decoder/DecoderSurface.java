/*
 * An output surface a decoder renders into.
 */
package decoder;

public interface DecoderSurface {
}
