/*
 * Loads a colour state list resource the way AppCompat does, themed by the context; null when the
 * resource cannot be read.
 */
package appres;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;

public final class ColorStateLoader {

    private ColorStateLoader() {
    }

    public static ColorStateList load(Context context, int resId) {
        try {
            return AppCompatResources.getColorStateList(context, resId);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
