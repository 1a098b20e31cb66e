/*
 * Plain view holder: its icon, text and two layout fields start null and are assigned by the code
 * that creates it, because the constructor does no view lookup.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class IconTextHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public LinearLayout contentLayout;
    public LinearLayout actionLayout;

    public IconTextHolder(final View view) {
        super(view);
    }
}
