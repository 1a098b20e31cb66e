/*
 * Loads a font resource as AppCompat's attribute readers do: through ResourcesCompat with the
 * caller's TypedValue, style and callback (the callback is told of an asynchronous result).
 */
package support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

public final class FontResources {

    private FontResources() {
    }

    public static Typeface loadFont(Context context, int resId, TypedValue value, int style,
                                    ResourcesCompat.FontCallback callback, boolean isRequestFromLayoutInflator,
                                    boolean isCachedOnly) {
        return ResourcesCompat.getFont(context, resId, value, style, callback);
    }
}
