/*
 * Holds one list row's view plus three child view slots (status icon, title, thumbnail) that the
 * constructor leaves null for the caller to fill.
 */
package app.audio.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public ImageView statusIconView;
    public TextView titleView;
    public ImageView thumbnailView;

    public ChannelViewHolder(View itemView) {
        super(itemView);
    }
}
