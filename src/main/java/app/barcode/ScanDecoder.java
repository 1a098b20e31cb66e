/*
 * The code decoder of the scan screen, configured with decode hints (the formats to look for).
 */
package app.barcode;

import java.util.Map;

public final class ScanDecoder {
    public Map hints;

    public void setHints(Map hints) {
        this.hints = hints;
    }
}
