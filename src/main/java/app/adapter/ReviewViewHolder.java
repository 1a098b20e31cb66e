/*
 * Holds one review row of MultiTypeAdapter: the avatar, user name, content and time views, the
 * star container and the image strip. The adapter assigns the view fields right after
 * construction.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ReviewViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView timeView;
    public LinearLayout rowBar;
    public LinearLayout footerBar;

    public ReviewViewHolder(View view) {
        super(view);
    }
}
