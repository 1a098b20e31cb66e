/*
 * Connects a row's SeekBar to playback of one creation: while the user drags, only the time text
 * follows the thumb, and the seek happens once on release. onStartTrackingTouch marks the
 * creation's localId in the adapter's seekingLocalId. onStopTrackingTouch acts only if that mark
 * is still this creation's, and then clears it.
 */
package app.adapter;

import android.text.TextUtils;

import com.pelverex.ai.MusicCreationActivity;

public final class SeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    public final CreationListAdapter adapter;
    public final com.pelverex.ai.model.MusicCreation creation;
    public final PlayerViewHolder holder;

    public SeekListener(CreationListAdapter adapter, PlayerViewHolder holder, com.pelverex.ai.model.MusicCreation creation) {
        super();
        this.adapter = adapter;
        this.holder = holder;
        this.creation = creation;
    }

    @Override
    public final void onProgressChanged(android.widget.SeekBar bar, int progress, boolean fromUser) {
        // Progress changes made by code leave the text alone.
        if (fromUser) {
            this.holder.timeText.setText(CreationListAdapter.formatMillis(progress * 1000));
        }
    }

    @Override
    public final void onStartTrackingTouch(android.widget.SeekBar bar) {
        String string = this.creation.localId;
        this.adapter.seekingLocalId = string;
    }

    @Override
    public final void onStopTrackingTouch(android.widget.SeekBar bar) {
        CreationListAdapter creationListAdapter = this.adapter;
        if (TextUtils.equals(creationListAdapter.seekingLocalId, this.creation.localId)) {
            creationListAdapter.seekingLocalId = null;
            // The released value is stored in progressSeconds, shown in the time text and sent to
            // seekTo.
            int progress = bar.getProgress();
            creationListAdapter.progressSeconds = progress;
            this.holder.timeText.setText(CreationListAdapter.formatMillis(progress * 1000));
            MusicCreationActivity activity = creationListAdapter.host.activity;
            activity.musicManager.seekTo(this.creation, progress * 1000);
        }
    }
}
