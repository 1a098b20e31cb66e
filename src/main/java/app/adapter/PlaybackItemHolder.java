/*
 * View holder for a playback row; all seven fields start null and have to be assigned after
 * construction, since the constructor looks nothing up.
 */
package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PlaybackItemHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public ImageView iconView;
    public TextView subtitleView;
    public TextView statusView;
    public TextView sizeView;
    public TextView timeView;
    public Button actionButton;

    public PlaybackItemHolder(final View view) {
        super(view);
    }
}
