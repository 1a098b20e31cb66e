/*
 * Screen for starting and stopping recording on a connected device. onCreate binds the views and
 * routes back, start and stop clicks to RecordClickListener codes 0 to 2. It routes the switch to
 * SettingsCheckedListener and device events from the shared RecordManager to a
 * DeviceEventDispatcher. setRecording keeps the two buttons in opposite states, and the connection
 * label is refreshed on create and on every resume.
 */
package com.pelverex.ai;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ScreenRecorder;
import com.pelverex.ai.util.AppUtils;

import compat.ColorResolver;
import compat.PermissionHelper;

public class VideoRecordActivity extends androidx.appcompat.app.BaseActivity {
    public TextView statusText;
    public TextView infoText;
    public TextView connectionHint;
    public Switch recordSwitch;
    public Button startButton;
    public Button stopButton;

    public ScreenRecorder bluetoothManager;

    private DeviceEventDispatcher deviceDispatcher;

    public static final int DEFAULT_STATE;

    public Handler handler;
    /**
     * Callback that may be posted on handler; onDestroy removes it so it cannot run after the
     * screen is gone.
     */
    public PeriodicTaskRunnable pendingRunnable;

    public long timestamp = 0;

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Static so listeners can call it with the activity. With recording true it disables start,
     * enables stop and shows connectionHint; false does the opposite, so exactly one button is
     * enabled.
     */
    public static void setRecording(VideoRecordActivity activity, boolean recording) {
        activity.startButton.setEnabled(!recording);
        activity.stopButton.setEnabled(recording);
        if (recording) {
            activity.connectionHint.setVisibility(View.VISIBLE);
        } else {
            activity.connectionHint.setVisibility(View.GONE);
        }
    }

    // 更新连接状态显示
    public final void updateConnectionStatus() {
        // The connection is judged only by whether the app holds a write characteristic, with no
        // scan or probe of the device.
        if (App.getInstance().getWriteCharacteristic() != null) {
            statusText.setText("设备已连接");
            statusText.setTextColor(ColorResolver.getColor(this, R.color.defaultcolor1));
        } else {
            statusText.setText("设备未连接");
            statusText.setTextColor(ColorResolver.getColor(this, R.color.md_ms_red));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_record);

        new Handler(Looper.getMainLooper());

        handler = new Handler(Looper.getMainLooper());
        statusText = findViewById(R.id.status1);
        infoText = findViewById(R.id.info);
        connectionHint = findViewById(R.id.no_connection);
        recordSwitch = findViewById(R.id.switch1);
        startButton = findViewById(R.id.bt_close);
        stopButton = findViewById(R.id.bt_call);
        TextView bottomLeftInfo = findViewById(R.id.tv_bottom_left_info);

        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new RecordClickListener(this, 0));

        // 开始录制
        startButton.setOnClickListener(new RecordClickListener(this, 1));

        stopButton.setOnClickListener(new RecordClickListener(this, 2));

        recordSwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 1));

        bluetoothManager = ScreenRecorder.getInstance(this);
        // Assigning the listener replaces whatever the shared manager held before, so the most
        // recently created screen receives its events.
        deviceDispatcher = new DeviceEventDispatcher(this, 18);
        bluetoothManager.callback = deviceDispatcher;

        int storagePermission = PermissionHelper.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage access is requested under code 1001 only when not yet granted; setup continues
        // without waiting for the answer.
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            AppUtils.showPermissionRationale(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1001,
                    null);                                                     /*请求存储权限*/
        }

        // Sets the initial label; onResume repeats this because the connection can change while
        // the screen is hidden.
        updateConnectionStatus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (bluetoothManager != null && bluetoothManager.callback == deviceDispatcher) {
            bluetoothManager.callback = null;
        }
        if (pendingRunnable != null) {
            // The same handler the runnable was posted on must be used, otherwise removal has no
            // effect.
            handler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 每次界面重新显示时更新连接状态
        updateConnectionStatus();
    }
}
