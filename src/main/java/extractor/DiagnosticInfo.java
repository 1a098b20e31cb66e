/*
 * An empty type passed to DecoderListener.setSeekMapListener and onDisabled.
 */
package extractor;

public class DiagnosticInfo {
}
