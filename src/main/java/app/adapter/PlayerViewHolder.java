/*
 * Holds the views of one creation row, looked up by id once when the holder is built. Binding code
 * and listeners such as SeekListener then reuse the same references, and an id missing from the
 * layout leaves its field null.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class PlayerViewHolder extends RecyclerView.ViewHolder {
    public final ImageView playButton;
    public final ImageView moreButton;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView durationText;
    public final TextView statusText;
    public final TextView statusHint;
    public final View controlsPanel;
    /**
     * SeekListener writes the formatted progress here while the user drags.
     */
    public final TextView timeText;
    /**
     * SeekListener reads this bar's progress when the drag ends.
     */
    public final SeekBar seekBar;

    public PlayerViewHolder(View view) {
        super(view);
        this.playButton = (ImageView) view.findViewById(R.id.iv_play_state);
        this.moreButton = (ImageView) view.findViewById(R.id.iv_play_more);
        this.titleText = (TextView) view.findViewById(R.id.tv_play_title);
        this.subtitleText = (TextView) view.findViewById(R.id.tv_play_subtitle);
        this.durationText = (TextView) view.findViewById(R.id.tv_play_duration);
        this.statusText = (TextView) view.findViewById(R.id.tv_play_status);
        this.statusHint = (TextView) view.findViewById(R.id.tv_play_status_hint);
        this.controlsPanel = view.findViewById(R.id.layout_play_controls);
        this.timeText = (TextView) view.findViewById(R.id.tv_play_time);
        this.seekBar = (SeekBar) view.findViewById(R.id.seek_play_progress);
    }
}
