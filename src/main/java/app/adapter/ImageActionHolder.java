/*
 * View holder for a row with an action bar and three images; all fields start null and are
 * assigned outside the constructor.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class ImageActionHolder extends RecyclerView.ViewHolder {
    public LinearLayout actionBar;
    public ImageView iconA;
    public ImageView iconB;
    public ImageView iconC;

    public ImageActionHolder(final View view) {
        super(view);
    }
}
