/*
 * Font-request metadata loader state for the emoji font (TaskRunner task 16 does the load):
 * context, lock, the callback waiting for the repository, the font request.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

public class FontRequestLoader {
    public final Context a;
    public final FontRequest c;
    public final Object d = new Object();
    public EmojiCompat.MetadataRepoLoaderCallback h;

    public FontRequestLoader(Context context, FontRequest request) {
        this.a = context.getApplicationContext();
        this.c = request;
    }

    /** Drops the callback once loading has ended. */
    public final void a() {
        synchronized (d) {
            h = null;
        }
    }

    /** Fetches the requested font and returns its first entry. */
    public final FontsContractCompat.FontInfo b() throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(a, null, c);
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return fonts[0];
    }
}
