/*
 * Handles clicks on the video-record screen, with one listener per button chosen by type. 0 closes
 * the activity, 1 starts a recording on the connected device into a new file, and any other value
 * stops it. Recording goes through the activity's bluetoothManager, which is given only the target
 * path.
 */
package com.pelverex.ai;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.App;

import java.io.File;

public final class RecordClickListener implements View.OnClickListener {
    public final int type;

    public final VideoRecordActivity activity;

    public RecordClickListener(VideoRecordActivity videoRecordActivity, int i) {
        this.type = i;
        this.activity = videoRecordActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VideoRecordActivity videoRecordActivity = this.activity;
        switch (this.type) {
            case 0:
                int i = VideoRecordActivity.DEFAULT_STATE;
                videoRecordActivity.finish();
                break;
            case 1:
                int i2 = VideoRecordActivity.DEFAULT_STATE;
                // A null write characteristic from App is treated as no device connected, so
                // recording is refused with a toast.
                if (App.getInstance().getWriteCharacteristic() != null) {
                    // The current time in milliseconds makes each name distinct, in the form
                    // video_<millis>.mp4.
                    String str = "video_" + System.currentTimeMillis() + ".mp4";
                    // Files go in a records folder under the app's movies directory, which is
                    // created when missing.
                    File file = new File(videoRecordActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "records");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File file2 = new File(file, str);
                    String absolutePath = file2.getAbsolutePath();
                    Log.i("VideoRecordActivity", "开始录像，保存路径: " + absolutePath);
                    videoRecordActivity.bluetoothManager.startRecording(absolutePath);
                } else {
                    Toast.makeText(videoRecordActivity, "设备未连接", Toast.LENGTH_SHORT).show();
                }
                break;
            // Any type other than 0 or 1 stops recording, with no connection check.
            default:
                int i3 = VideoRecordActivity.DEFAULT_STATE;
                Log.i("VideoRecordActivity", "停止录像");
                videoRecordActivity.bluetoothManager.stopRecording();
                break;
        }
    }
}
