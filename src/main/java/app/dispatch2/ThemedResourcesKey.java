/*
 * Pairs a Resources object with a Theme as a value key: two keys are equal when both are this
 * exact class, their Resources are equal and ObjectsCompat.equals matches the themes. The hash
 * comes from ObjectsCompat.hash over both fields.
 */
package app.dispatch2;

import android.content.res.Resources;

import androidx.core.util.ObjectsCompat;

public final class ThemedResourcesKey {

    public final Resources mResources;

    public final Resources.Theme mTheme;

    public ThemedResourcesKey(Resources resources, Resources.Theme theme) {
        this.mResources = resources;
        this.mTheme = theme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ThemedResourcesKey.class != o.getClass()) {
            return false;
        }

        ThemedResourcesKey that = (ThemedResourcesKey) o;
        // mResources is dereferenced directly, so a key built with null resources throws here.
        return mResources.equals(that.mResources)
                && ObjectsCompat.equals(mTheme, that.mTheme);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(mResources, mTheme);
    }
}
