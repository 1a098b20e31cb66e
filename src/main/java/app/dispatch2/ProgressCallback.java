/*
 * Told the outcome of a font fetch: the typeface when it arrives, or the failure reason.
 */
package app.dispatch2;

import android.graphics.Typeface;

public abstract class ProgressCallback {
    public abstract void onTypefaceRetrieved(Typeface typeface);

    public abstract void onProgress(int reason);
}
