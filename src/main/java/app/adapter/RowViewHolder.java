/*
 * Looks up a row's container and its title, artist, duration and status text views once at
 * construction, so binding reuses these final references; an id missing from the layout leaves
 * that field null.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final TextView titleView;
    public final TextView artistView;
    public final TextView durationView;
    public final TextView statusView;

    public RowViewHolder(View view) {
        super(view);
        this.container = view.findViewById(R.id.music_item_container);
        this.titleView = (TextView) view.findViewById(R.id.text_music_name);
        this.artistView = (TextView) view.findViewById(R.id.text_artist);
        this.durationView = (TextView) view.findViewById(R.id.text_duration);
        this.statusView = (TextView) view.findViewById(R.id.text_status);
    }
}
