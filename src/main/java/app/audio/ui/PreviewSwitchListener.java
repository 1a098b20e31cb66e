/*
 * Reacts to the preview switch of a VlcVideoFragment. Turning it on starts the Wi-Fi AP
 * connection, and turning it off stops the video and tells the main activity to end the preview.
 * listenerType 0 does only that; any other type, as installed by ResumeTask, also tells the BLE
 * connection manager the preview stopped and asks for the battery level.
 */
package app.audio.ui;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.service.App;

public final class PreviewSwitchListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final VlcVideoFragment owner;
    public final int listenerType;

    public PreviewSwitchListener(VlcVideoFragment fragment, int i) {
        this.listenerType = i;
        this.owner = fragment;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        MainActivity mainActivity;
        switch (listenerType) {
            case 0: {
                VlcVideoFragment fragment = owner;
                if (isChecked) {
                    fragment.connectViaWifiAp();
                    return;
                }
                fragment.stopVideo();
                // The main activity is looked up on each change. If it is null, the video still
                // stops but no preview-off command is sent.
                mainActivity = App.getInstance().getMainActivity();
                if (mainActivity != null) {
                    mainActivity.sendVideoPreviewControl(false);
                    return;
                }
                return;
            }
            default: {
                VlcVideoFragment fragment = owner;
                if (isChecked) {
                    fragment.connectViaWifiAp();
                    return;
                }
                fragment.stopVideo();
                mainActivity = App.getInstance().getMainActivity();
                if (mainActivity != null) {
                    // The BLE manager is told before the preview-off command is sent, which is the
                    // same order used by the close action in ControlClickListener.
                    if (App.getInstance().getBleConnectionManager() != null) {
                        App.getInstance().getBleConnectionManager().onPreviewStopped();
                    }
                    mainActivity.sendVideoPreviewControl(false);
                    mainActivity.sendGetBatteryLevel();
                    return;
                }
                return;
            }
        }
    }
}
