/*
 * A decoder output surface with no size of its own.
 */
package decoder;

public class Decoder implements DecoderSurface {
}
