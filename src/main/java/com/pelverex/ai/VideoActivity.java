/*
 * Hosts the full-screen video view. onCreate copies four boolean launch extras into a new video
 * fragment, places it in the container, attaches the app's draggable component, and on Huawei or
 * Honor devices asks for a battery optimization exemption. onDestroy tears the session down in a
 * fixed order. It stops a running live stream service, starts the BLE Wi-Fi switch guard, releases
 * the preparation manager unless the launch was marked prepared, and asks the main activity to
 * restore the original Wi-Fi once.
 */
package com.pelverex.ai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.LiveStreamForegroundService;
import com.pelverex.ai.service.VideoPreparationManager;

import app.audio.ui.VlcVideoFragment;

public class VideoActivity extends AppCompatActivity {
    /**
     * Guards the Wi-Fi restore in onDestroy so it runs at most once per instance.
     */
    public boolean wifiRestored = false;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Window features must be requested before setContentView, so all window setup happens
        // before the layout is inflated.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        getWindow().addFlags(128);
        getWindow().getDecorView().setSystemUiVisibility(5894);

        setContentView(R.layout.activity_video);

        Bundle extras = getIntent().getExtras();
        // Each flag defaults to false when the intent has no extras or lacks the key; for example,
        // an intent carrying only PREPARED=true passes false, false, false, true to the fragment.
        boolean bluetoothConnected = false;
        boolean autoActivatePreview = false;
        boolean autoStartVideoPreview = false;
        boolean isPrepared = false;

        if (extras != null) {
            bluetoothConnected = extras.getBoolean("BLUETOOTH_CONNECTED", false);
            autoActivatePreview = extras.getBoolean("AUTO_ACTIVATE_PREVIEW", false);
            autoStartVideoPreview = extras.getBoolean("AUTO_START_VIDEO_PREVIEW", false);
            isPrepared = extras.getBoolean("PREPARED", false);
        }

        VlcVideoFragment videoFragment = new VlcVideoFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("BLUETOOTH_CONNECTED", bluetoothConnected);
        arguments.putBoolean("AUTO_ACTIVATE_PREVIEW", autoActivatePreview);
        arguments.putBoolean("AUTO_START_VIDEO_PREVIEW", autoStartVideoPreview);
        arguments.putBoolean("PREPARED", isPrepared);
        videoFragment.setArguments(arguments);

        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fragment_container_view, videoFragment);
        transaction.commit();

        App.getInstance().attachDraggableComponentToActivity(this);

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Lowercasing first lets one check match any capitalisation of the manufacturer name.
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The prompt is shown only when the app is not already exempt, so launches after
                // the user grants it skip it.
                if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Log.i("VideoActivity", "华为设备未加入电池优化白名单，请求豁免");
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w("VideoActivity", "无法打开电池优化设置页: " + e.getMessage());
                        try {
                            // If the direct request screen cannot be opened, this falls back to
                            // the general battery optimization settings list; a failure there is
                            // ignored.
                            Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) {
                // Any failure in the check is logged and swallowed so the screen still opens.
                androidx.recyclerview.widget.TextHelpers.m(e,
                        new StringBuilder("检查电池优化状态失败: "),
                        "VideoActivity");
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Only a live stream gets a stop intent; it is sent through startForegroundService, and a
        // failure is logged rather than thrown.
        if (LiveStreamForegroundService.isLive) {
            Intent intent = new Intent(this, LiveStreamForegroundService.class);
            intent.setAction("com.pelverex.ai.ACTION_STOP_LIVE_STREAM");
            try {
                startForegroundService(intent);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e,
                        new StringBuilder("启动直播前台服务失败: "),
                        "LiveStreamFGService");
            }
        }

        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        if (bleManager != null) {
            bleManager.startWifiSwitchGuard();
        }

        super.onDestroy();

        // Reads the same PREPARED extra as onCreate; the preparation manager is released only for
        // launches without it.
        if (!getIntent().getBooleanExtra("PREPARED", false)) {
            VideoPreparationManager.getInstance().release();
        }

        if (!wifiRestored) {
            wifiRestored = true;
            MainActivity mainActivity = App.getInstance().getMainActivity();
            if (mainActivity != null) {
                mainActivity.restoreOriginalWifiAndReconnect();
            }
        }
    }
}
