/*
 * One font file a font provider returned, with the provider's result code for it.
 */
package app.room;

import androidx.core.provider.FontsContractCompat;

public final class FontFileEntry {
    public final FontsContractCompat.FontInfo info;
    public final int resultCode;

    public FontFileEntry(FontsContractCompat.FontInfo info) {
        this.info = info;
        this.resultCode = info.getResultCode();
    }
}
