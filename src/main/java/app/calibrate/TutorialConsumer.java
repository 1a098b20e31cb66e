/*
 * Callback passed to the host's dialogs. Type 0 opens the tutorials activity with the localized
 * title as its "TitleName" extra. Any other type sets the host's cameraStarted flag;
 * SensorAngleConsumer reads that flag on the next sensor event, saves the current angles as the
 * new calibration and then clears it.
 */
package app.calibrate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.kangyun.camera.ui.activity.UseTutorialsActivity;
import com.melnovel.melnovel.AppResources;

import java.util.function.Consumer;

public final class TutorialConsumer implements Consumer {

    public final int type;
    public final TakePicFragment host;

    public TutorialConsumer(TakePicFragment host, int type) {
        this.type = type;
        this.host = host;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final void accept(Object arg) {
        TakePicFragment h = host;
        switch (type) {
            case 0: {
                // Open the tutorials screen.
                Intent intent = new Intent(h.activity, UseTutorialsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TitleName", h.activity.getString(AppResources.string.kysdk_str_use_tutorials));
                intent.putExtras(bundle);
                h.startActivity(intent);
                break;
            }
            default: {
                // Request calibration of the device angle on the next sensor event.
                h.cameraStarted = true;
                break;
            }
        }
    }
}
