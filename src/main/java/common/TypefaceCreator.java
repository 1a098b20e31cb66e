/*
 * Creates a Typeface from the font files a font provider returned.
 */
package common;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;

import app.room.FontFileEntry;

public class TypefaceCreator {
    public static final TypefaceCreator impl = new TypefaceCreator();

    /**
     * Returns null when no typeface can be built from the files.
     */
    public Typeface createFromFontInfo(Context context, FontFileEntry[] fonts, int style) {
        FontsContractCompat.FontInfo[] infos = new FontsContractCompat.FontInfo[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            infos[i] = fonts[i].info;
        }
        return TypefaceCompat.createFromFontInfo(context, null, infos, style);
    }
}
