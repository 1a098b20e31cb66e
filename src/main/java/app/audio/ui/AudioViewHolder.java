/*
 * Holds the views of one audio list row, looked up by id once at construction. Binding code and
 * AudioActionClickListener reuse these references instead of searching the layout on every bind.
 * The adapter that created the holder is kept, and the click listener reaches the owning fragment
 * through it.
 */
package app.audio.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MultiTypeAdapter;

import com.google.android.material.button.MaterialButton;
import com.pelverex.ai.R;

public final class AudioViewHolder extends RecyclerView.ViewHolder {//音频列表项的 UI 组件引用
    public final MaterialButton deleteButton;
    public final MaterialButton moreButton;
    public final TextView titleView;
    public final TextView summaryView;
    public final TextView timeView;
    public final MaterialButton playButton;
    public final MaterialButton summarizeButton;
    public final TextView sizeView;
    public final ProgressBar progressBar;
    public final TextView statusView;
    /**
     * Kept so click listeners can reach adapter.owner, which they cast to BleAudioFragment.
     */
    public final MultiTypeAdapter adapter;

    public AudioViewHolder(MultiTypeAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        // findViewById returns null for an id missing from the inflated layout, so the matching
        // field would then be null.
        titleView = (TextView) itemView.findViewById(R.id.title_text);
        timeView = (TextView) itemView.findViewById(R.id.time_text);
        summaryView = (TextView) itemView.findViewById(R.id.summary_text);
        statusView = (TextView) itemView.findViewById(R.id.status_text);
        sizeView = (TextView) itemView.findViewById(R.id.size_text);
        playButton = (MaterialButton) itemView.findViewById(R.id.play_button);
        summarizeButton = (MaterialButton) itemView.findViewById(R.id.ai_summarize_button);
        deleteButton = (MaterialButton) itemView.findViewById(R.id.delete_button);
        moreButton = (MaterialButton) itemView.findViewById(R.id.more_button);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
    }
}
