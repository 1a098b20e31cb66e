/*
 * Asks the font provider named by a font request for its font files.
 */
package app.room;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.util.List;

public final class ColorStateParser {
    private ColorStateParser() {
    }

    /**
     * The request is a font-request RoomManager: owner holds the authority, data the package,
     * target the query and store the certificates.
     */
    public static FontFamilyResult fetchFonts(Context context, RoomManager request) throws PackageManager.NameNotFoundException {
        FontRequest fontRequest = new FontRequest((String) request.owner, (String) request.data, (String) request.target,
                (List<List<byte[]>>) request.store);
        FontsContractCompat.FontFamilyResult fetched = FontsContractCompat.fetchFonts(context, null, fontRequest);
        FontsContractCompat.FontInfo[] infos = fetched.getFonts();
        FontFileEntry[] fonts = null;
        if (infos != null) {
            fonts = new FontFileEntry[infos.length];
            for (int i = 0; i < infos.length; i++) {
                fonts[i] = new FontFileEntry(infos[i]);
            }
        }
        FontFamilyResult result = new FontFamilyResult();
        result.status = fetched.getStatusCode();
        result.fonts = fonts;
        return result;
    }
}
