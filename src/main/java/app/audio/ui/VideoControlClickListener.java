/*
 * Click handler for VideoFragment controls, with actionType choosing the action: 0 asks
 * MainActivity to request real-time video, 1 starts RTSP playback of the fragment's url, 2 stops
 * the player if it is playing, and any other value starts playback of a fixed RTSP address.
 */
package app.audio.ui;

import android.util.Log;

import com.pelverex.ai.MainActivity;

public final class VideoControlClickListener implements android.view.View.OnClickListener {
    public final int actionType;
    public final VideoFragment owner;

    public VideoControlClickListener(VideoFragment videoFragment, int i) {
        this.actionType = i;
        this.owner = videoFragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionType) {
            case 0: {
                VideoFragment fragment = this.owner;
                // instanceof is false for a null activity, so a click after the fragment detaches
                // does nothing.
                if (fragment.getActivity() instanceof MainActivity) {
                    ((MainActivity) fragment.getActivity()).sendRealTimeVideoRequest();
                }
                break;
            }
            case 1: {
                VideoFragment fragment = this.owner;
                fragment.startRtspPlayback(fragment.url);
                break;
            }
            case 2: {
                VideoFragment fragment = this.owner;
                // stop is called only while isPlaying reports true, so a player in any other
                // condition is left as it is.
                if (fragment.player.isPlaying()) {
                    fragment.player.stop();
                    Log.d("VideoFragment", "aaa视频已停止");
                }
                break;
            }
            default:
                this.owner.startRtspPlayback("rtsp://192.168.96.1/live");
                break;
        }
    }
}
