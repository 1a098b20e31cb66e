/*
 * Handles clicks on the VlcVideoFragment controls, with actionType choosing the action: 0 tears
 * the preview down and closes the activity, 1 replays the stream at streamUrl, and any other value
 * only stops playback. All the state it reads and clears lives on the owning fragment.
 */
package app.audio.ui;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.VideoPreparationManager;

public final class ControlClickListener implements android.view.View.OnClickListener {

    public final VlcVideoFragment owner;
    public final int actionType;

    public ControlClickListener(VlcVideoFragment fragment, int i) {
        this.actionType = i;
        this.owner = fragment;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (actionType) {
            case 0: {
                VlcVideoFragment fragment = owner;
                // stopRequested is set before stopVideo so the delayed replay, retry and reconnect
                // tasks, which all check it, do not start playback again.
                fragment.stopRequested = true;
                fragment.stopVideo();
                if (fragment.prepared) {
                    // Release runs only while prepared. Clearing prepared and nulling mediaPlayer
                    // afterward makes a second click skip this block, and makes ResumeTask
                    // replays, which test mediaPlayer, do nothing.
                    VideoPreparationManager.getInstance().release();
                    fragment.prepared = false;
                    fragment.mediaPlayer = null;
                    fragment.libVlc = null;
                }
                if (fragment.previewSwitch != null && fragment.previewSwitch.isChecked()) {
                    // The listener is detached before unchecking so setChecked(false) does not
                    // fire PreviewSwitchListener and run the stop sequence a second time.
                    fragment.previewSwitch.setOnCheckedChangeListener(null);
                    fragment.previewSwitch.setChecked(false);
                    MainActivity mainActivity = App.getInstance().getMainActivity();
                    if (mainActivity != null) {
                        if (App.getInstance().getBleConnectionManager() != null) {
                            App.getInstance().getBleConnectionManager().onPreviewStopped();
                        }
                        mainActivity.sendVideoPreviewControl(false);
                        mainActivity.sendGetBatteryLevel();
                    }
                }
                if (fragment.getActivity() != null) {
                    fragment.getActivity().finish();
                    return;
                }
                return;
            }
            case 1: {
                VlcVideoFragment fragment = owner;
                fragment.playRtspVideo(fragment.streamUrl, false);
                return;
            }
            default:
                owner.stopVideo();
                return;
        }
    }
}
