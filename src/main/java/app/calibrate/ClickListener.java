/*
 * Click handler for two host buttons. Type 0 opens the photo-taking instructions dialog, whose
 * extra action opens the tutorials through TutorialConsumer type 0. Any other type opens the
 * device-angle calibration dialog, whose confirm button runs TutorialConsumer type 1 so that the
 * next sensor reading is saved as the level reference.
 */
package app.calibrate;

import android.view.View;

import com.melnovel.melnovel.AppResources;

public final class ClickListener implements View.OnClickListener {

    public final int type;

    public final TakePicFragment host;

    public ClickListener(TakePicFragment host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                TakePicFragment h = host;
                h.showWayDialog(AppResources.string.kysdk_str_instructions_for_use,
                        AppResources.string.kysdk_str_take_pictures_notes_one,
                        AppResources.string.kysdk_str_take_pictures_notes_two,
                        AppResources.string.kysdk_str_take_pictures_notes_three,
                        AppResources.string.kysdk_str_take_pictures_notes_four,
                        AppResources.string.kysdk_str_help_test_detail,
                        new TutorialConsumer(h, 0));
                break;
            default:
                h = host;
                // The dialog asks the user to lay the device on a level surface before pressing
                // the confirm button.
                h.showToastDialog("校准设备角度",
                        "请将设备静置在桌面等水平面上，然后点击“校准”按钮。\n注意：如果摄像头有凸起，请先垫平。",
                        "校准",
                        new TutorialConsumer(h, 1));
        }
    }
}
