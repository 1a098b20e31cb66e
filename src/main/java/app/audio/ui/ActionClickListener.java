/*
 * Handles clicks for several BleAudioFragment buttons with one class, using the action number
 * fixed at construction: 0 returns to MainActivity, 1 starts decoding, 2 finishes decoding, and 3
 * or any other number loads the audio files.
 */
package app.audio.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelverex.ai.MainActivity;

public final class ActionClickListener implements View.OnClickListener {

    public final int action;
    public final BleAudioFragment fragment;

    public ActionClickListener(BleAudioFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                BleAudioFragment fragment = this.fragment;
                // getActivity() is null once the fragment is detached; then the click does
                // nothing.
                if (fragment.getActivity() != null) {
                    Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack
                    // and removes the activities above it, and finish() then closes the current
                    // one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    fragment.startActivity(intent);
                    fragment.getActivity().finish();
                }
                break;
            case 1:
                Log.d("BLEAudioFragment_DEBUG", "开始录音按钮被点击！！！");
                this.fragment.startDecoding();
                break;
            case 2:
                this.fragment.finishDecoding();
                break;
            case 3:
            default:
                this.fragment.loadAudioFiles();
                break;
        }
    }
}
