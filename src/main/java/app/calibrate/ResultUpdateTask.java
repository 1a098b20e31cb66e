/*
 * Runnable that reacts to a failed capture, given the frame as an OpenCV Mat. Type 0 handles
 * repeated failures to find the sheet, and any other type handles a background colour too far from
 * the reference. Both save the frame through EventHub.recordImage under a tag and show a warning
 * dialog.
 */
package app.calibrate;

import com.melnovel.melnovel.AppResources;

import app.events.EventHub;

import org.opencv.core.Mat;

public final class ResultUpdateTask implements Runnable {

    public final int type;

    public final TakePicFragment host;

    public final Mat mat;

    public ResultUpdateTask(TakePicFragment host, Mat mat, int type) {
        this.type = type;
        this.host = host;
        this.mat = mat;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                //多次失败后记录图片并显示提示框
                TakePicFragment h = host;
                // retryCount is not increased here. With a count of 4, the frame is saved, the
                // count is reset to 0 and the dialog is shown; counts of 3 or less do nothing.
                if (h.retryCount > 3) {
                    EventHub.recordImage(h.activity, mat, "NoSheet");
                    h.retryCount = 0;
                    h.showToastDialog(h.getString(AppResources.string.kysdk_str_warm_prompt),
                            h.getString(AppResources.string.kysdk_str_pic_white_bg),
                            null,
                            null);
                }
                return;
            default:
                //拍照的背景色和参考色差太多
                h = host;
                EventHub.recordImage(h.activity, mat, "ColorError");
                h.showToastDialog(h.getString(AppResources.string.kysdk_str_warm_prompt),
                        h.getString(AppResources.string.kysdk_str_pic_bg_color_error),
                        null,
                        null);
        }
    }
}
