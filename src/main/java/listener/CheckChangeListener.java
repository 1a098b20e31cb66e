/*
 * Switch listener whose job is chosen by the type fixed at construction. Type 2 is VideoFragment's
 * enable switch: turning it on takes the URL from the input field (when one was typed) and starts
 * RTSP playback, turning it off stops a playing stream.
 */
package listener;

import android.util.Log;
import android.widget.CompoundButton;

import app.audio.ui.VideoFragment;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Object owner;
    public final int type;

    public CheckChangeListener(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.type) {
            default:
                VideoFragment fragment = (VideoFragment) this.owner;
                if (isChecked) {
                    String typed = fragment.urlInput != null ? fragment.urlInput.getText().toString().trim() : "";
                    if (!typed.isEmpty()) {
                        fragment.url = typed;
                    }
                    Log.d("VideoFragment", "aaa启用视频: " + fragment.url);
                    fragment.startRtspPlayback(fragment.url);
                } else if (fragment.player != null && fragment.player.isPlaying()) {
                    fragment.player.stop();
                    Log.d("VideoFragment", "aaa视频已停止");
                }
                return;
        }
    }
}
