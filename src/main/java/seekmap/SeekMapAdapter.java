/*
 * The seek map an offset output hands on: the wrapped seek map together with the input whose
 * start offset (PositionedInput.bitmask) its positions are shifted by.
 */
package seekmap;

import app.media2.PositionedInput;

import extractor.DiagnosticInfo;

public final class SeekMapAdapter extends DiagnosticInfo {
    public final PositionedInput output;
    public final DiagnosticInfo seekMap;

    public SeekMapAdapter(PositionedInput output, DiagnosticInfo seekMap) {
        this.output = output;
        this.seekMap = seekMap;
    }
}
