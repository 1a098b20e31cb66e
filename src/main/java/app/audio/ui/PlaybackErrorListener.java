/*
 * Logs ExoPlayer playback errors and runs TaskDispatcher code 20 on the fragment's UI thread,
 * passing this listener to the dispatcher.
 */
package app.audio.ui;

import android.util.Log;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.pelverex.ai.service.TaskDispatcher;

public final class PlaybackErrorListener implements Player.Listener {
    public final FileFragment fragment;

    public PlaybackErrorListener(FileFragment fileFragment) {
        this.fragment = fileFragment;
    }

    @Override
    public final void onPlayerError(PlaybackException e) {
        Log.e("FileFragment", "视频播放错误: " + e.getMessage());
        final FileFragment fileFragment = this.fragment;
        // getActivity() is not null-checked here, so the fragment must still be attached when the
        // error arrives.
        fileFragment.getActivity().runOnUiThread(new TaskDispatcher(this, 20));
    }
}
