/*
 * Smooth scroller for the lyrics list: brings the target row to the vertical centre of the list,
 * more slowly than the default scroller so line changes read as a glide.
 */
package scroll;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.pelverex.ai.util.MusicLyricsOverlay;

public final class LyricSmoothScroller extends LinearSmoothScroller {
    public final int mode;
    public final MusicLyricsOverlay overlay;

    public LyricSmoothScroller(Context context, int mode, MusicLyricsOverlay overlay) {
        super(context);
        this.mode = mode;
        this.overlay = overlay;
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        // Centre of the row onto the centre of the list.
        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 100f / displayMetrics.densityDpi;
    }
}
