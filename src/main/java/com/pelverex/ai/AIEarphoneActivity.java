/*
 * Screen for the AI earphone. It shows the device name and a connected or not connected status,
 * wires the option rows to AIEarphoneClickListener kinds 0 to 7, and opens the intercom screen
 * once audio, privacy consent and microphone permission are all in place. Status comes from App's
 * BluetoothScoManager, and when a connected device is seen while no MAC is saved, its address
 * is stored through setAiEarphoneAudioReady. A main-thread handler runs refreshTask 2 seconds
 * after each resume, and schedulePoll posts a poll task 500 ms ahead while earphoneMac is set but
 * not connected. onPause removes refreshTask, and onDestroy removes both tasks and dismisses the
 * dialog.
 */
package com.pelverex.ai;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.BluetoothScoManager;

import compat.PermissionHelper;

public class AIEarphoneActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to tell the microphone request made by startIntercom
     * apart from other requests.
     */
    static final int REQUEST_CODE_INTERCOM_PERMISSION = 3001;
    public TextView nameText;
    public TextView statusText;
    public ImageView backIcon;
    public LinearLayout connectLayout;
    public LinearLayout settingsLayout;
    public LinearLayout helpLayout;
    public LinearLayout intercomLayout;
    public LinearLayout featureLayout;
    public TextView secondaryStatusText;
    public ImageView bluetoothIcon;
    public ImageView audioIcon;
    public ImageView helpIcon;
    public ImageView refreshIcon;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While this dialog is showing, onResume does not start polling. onDestroy dismisses it and
     * clears the reference.
     */
    public androidx.appcompat.app.AlertDialog dialog;
    /**
     * A null value disables polling in schedulePoll and onResume. When it is set,
     * isEarphoneConnected rejects a connected device whose address differs.
     */
    public String earphoneMac;
    public boolean audioReady = false;
    /**
     * Reset to false on every resume.
     */
    public boolean checkDone = false;

    private static final long POLL_INTERVAL = 500;
    /**
     * A single instance is reused, so removeCallbacks can cancel any pending post of it.
     */
    public final EarphoneConnectionRunnable refreshTask = new EarphoneConnectionRunnable(this, 0);
    /**
     * Replaced on each schedulePoll after the previous instance has been removed, so at most one
     * poll is pending through this field.
     */
    public EarphoneConnectionRunnable pollTask;
    public long lastPollTime = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_earphone);

        // 记录当前Activity
        App.getInstance().setCurrentActivity(this);

        nameText = findViewById(R.id.name_text);
        statusText = findViewById(R.id.status_text);
        backIcon = findViewById(R.id.back_icon);
        connectLayout = findViewById(R.id.connect_layout);
        settingsLayout = findViewById(R.id.settings_layout);
        helpLayout = findViewById(R.id.help_layout);
        intercomLayout = findViewById(R.id.intercom_layout);
        featureLayout = findViewById(R.id.feature_layout);
        secondaryStatusText = findViewById(R.id.secondary_status_text);
        bluetoothIcon = findViewById(R.id.bluetooth_icon);
        audioIcon = findViewById(R.id.audio_icon);
        helpIcon = findViewById(R.id.help_icon);
        refreshIcon = findViewById(R.id.refresh_icon);

        // backIcon is used without a null check, so the layout must contain back_icon, while the
        // other rows are optional.
        backIcon.setOnClickListener(new AIEarphoneClickListener(this, 0));

        if (connectLayout != null) {
            connectLayout.setOnClickListener(new AIEarphoneClickListener(this, 1));
        }

        if (settingsLayout != null) {
            settingsLayout.setOnClickListener(new AIEarphoneClickListener(this, 2));
        }

        if (helpLayout != null) {
            helpLayout.setOnClickListener(new AIEarphoneClickListener(this, 3));
        }

        if (intercomLayout != null) {
            // The intercom row is always made visible, whatever the layout sets.
            intercomLayout.setVisibility(View.VISIBLE);
            intercomLayout.setOnClickListener(new AIEarphoneClickListener(this, 4));
        }

        if (featureLayout != null) {
            featureLayout.setOnClickListener(new AIEarphoneClickListener(this, 5));
        }

        if (helpIcon != null) {
            helpIcon.setOnClickListener(new AIEarphoneClickListener(this, 6));
        }

        if (refreshIcon != null) {
            refreshIcon.setOnClickListener(new AIEarphoneClickListener(this, 7));
        }

        // Fills in the name and status at creation; onResume runs the same refresh again.
        refreshConnectionState();
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        BluetoothScoManager sbtMgr = App.getInstance().getSystemBluetoothManager();
        // The manager's state is refreshed before it is read, so audioReady below reflects the
        // current link.
        if (sbtMgr != null) {
            sbtMgr.refreshConnectionState();
        }
        refreshConnectionState();
        audioReady = com.pelverex.ai.util.AppUtils.isAiEarphoneReady(sbtMgr);
        checkDone = false;
        // Removing before posting keeps repeated resumes from stacking several delayed refreshes.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 2000L);
        // Polling starts only when a MAC is known, the earphone is not connected, and no dialog is
        // currently showing.
        if (earphoneMac != null && !isEarphoneConnected()) {
            if (dialog == null || !dialog.isShowing()) {
                schedulePoll();
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_INTERCOM_PERMISSION) {
            // An empty grantResults array, which is what a cancelled request gives, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, SpeakDoubleActivity.class));
            } else {
                com.pelverex.ai.util.AppUtils.showPermissionMissingDialog(this, "麦克风", "使用对讲功能", null);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        if (pollTask != null) { handler.removeCallbacks(pollTask); pollTask = null; }
        if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
        dialog = null;
    }

    public final boolean isEarphoneConnected() {
        App app = App.getInstance();
        BluetoothScoManager sbtMgr = app.getSystemBluetoothManager();
        if (sbtMgr == null) return false;
        sbtMgr.refreshConnectionState();
        // A live audio link counts as connected whatever the saved MAC is.
        if (sbtMgr.audioConnected) return true;
        android.bluetooth.BluetoothDevice device = sbtMgr.connectedDevice;
        if (device == null) return false;
        String addr = device.getAddress();
        // A profile-connected device counts unless both addresses are known and differ, ignoring
        // case. For example, a saved aa:bb matches a device reporting AA:BB, and a null address on
        // either side also passes.
        if (addr != null && earphoneMac != null && !earphoneMac.equalsIgnoreCase(addr)) return false;
        return true;
    }

    public final void schedulePoll() {
        // Returns early when there is no MAC or the activity is finishing or destroyed, so no poll
        // is posted for a closing screen.
        if (earphoneMac == null || isFinishing() || isDestroyed()) return;
        if (pollTask != null) handler.removeCallbacks(pollTask);
        lastPollTime = System.currentTimeMillis();
        handler.postDelayed(pollTask = new EarphoneConnectionRunnable(this, 1), POLL_INTERVAL);
    }

    public final void startIntercom() {
        App app = App.getInstance();
        BluetoothScoManager sbtMgr = app.getSystemBluetoothManager();
        if (sbtMgr != null) sbtMgr.refreshConnectionState();

        // Ready means either a live audio link or a profile-connected device; otherwise it falls
        // back to the AppUtils ready check.
        boolean ready = (sbtMgr != null && (sbtMgr.audioConnected || sbtMgr.connectedDevice != null))
                || com.pelverex.ai.util.AppUtils.isAiEarphoneReady(sbtMgr);

        if (!ready) {
            com.pelverex.ai.util.AppUtils.showConfirmDialog(this, "耳机音频未连接",
                    "对讲/通话需要耳机的蓝牙音频。\n请到系统蓝牙设置里连接 AI耳机 后再试。",
                    "去系统蓝牙设置",
                    new EarphoneActionRunnable(this, 1),
                    "取消", null);
            return;
        }

        // Checks run in order: audio, then privacy consent, then microphone permission. Each
        // failed check shows its own dialog and returns, and a permission grant opens
        // SpeakDoubleActivity from onRequestPermissionsResult instead of from here.
        if (!app.isPrivacyPolicyAgreed()) {
            app.showPrivacyConsentDialog(this,
                    new EarphoneActionRunnable(this, 2),
                    new EarphoneActionRunnable(this, 0));
            return;
        }

        if (PermissionHelper.checkPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            com.pelverex.ai.util.AppUtils.showPermissionRationale(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE_INTERCOM_PERMISSION, null);
            return;
        }

        HexUtil.a0(App.getInstance().getItsid(), App.getInstance().getDeviceType(), "耳机对讲");
        startActivity(new Intent(this, SpeakDoubleActivity.class));
    }

    public final void refreshConnectionState() {
        App app = App.getInstance();
        String earphoneName = app.getAiEarphoneName();
        // The name shown is the saved earphone name first, then the selected device's name, then
        // the default text. A SecurityException from getName falls through to the default.
        if (earphoneName != null && !earphoneName.isEmpty()) {
            nameText.setText(earphoneName);
        } else {
            BluetoothDevice selected = app.getSelectedBluetoothDevice();
            if (selected != null) {
                String name = null;
                try { name = selected.getName(); } catch (SecurityException ignored) {}
                nameText.setText(name != null && !name.isEmpty() ? name : "AI耳机");
            } else {
                nameText.setText("AI耳机");
            }
        }

        boolean audioConnected = false;
        BluetoothScoManager sbtMgr = app.getSystemBluetoothManager();

        if (sbtMgr != null) {
            sbtMgr.refreshConnectionState();
            audioConnected = sbtMgr.audioConnected;

            if (!audioConnected) {
                // Profile connected without SCO still counts as audio ready
                android.bluetooth.BluetoothDevice device = sbtMgr.connectedDevice;
                if (device != null) {
                    String deviceName = null;
                    try { deviceName = device.getName(); } catch (SecurityException ignored) {}
                    android.util.Log.d("AIEarphoneActivity", "SCO未建立但Profile已连接，视为音频就绪: " + deviceName);

                    // A device address is stored only when no MAC is saved yet, so an address that
                    // is already saved is never replaced by another device's.
                    String savedMac = app.getAiEarphoneMac();
                    if (savedMac == null || savedMac.isEmpty()) {
                        String deviceMac = null;
                        String deviceAddr = null;
                        try { deviceAddr = device.getAddress(); } catch (SecurityException ignored) {}
                        if (deviceAddr != null && !deviceAddr.isEmpty()) {
                            try { deviceMac = device.getName(); } catch (SecurityException ignored) {}
                            app.setAiEarphoneAudioReady(true, deviceMac, deviceAddr);
                            android.util.Log.d("AIEarphoneActivity", "从已连接设备学习MAC: " + deviceAddr);
                        }
                    }
                    audioConnected = true;
                }
            } else {
                // With a live audio link and a saved MAC, readiness is refreshed only when the
                // connected device's address matches, ignoring case. A null address never matches.
                String savedMac = app.getAiEarphoneMac();
                if (savedMac != null && !savedMac.isEmpty()) {
                    android.bluetooth.BluetoothDevice device = sbtMgr.connectedDevice;
                    if (device != null) {
                        String deviceAddr = null;
                        try { deviceAddr = device.getAddress(); } catch (SecurityException ignored) {}
                        if (savedMac.equalsIgnoreCase(deviceAddr)) {
                            app.setAiEarphoneAudioReady(true, app.getAiEarphoneName(), savedMac);
                        }
                    }
                } else {
                    android.bluetooth.BluetoothDevice device = sbtMgr.connectedDevice;
                    if (device != null) {
                        String deviceAddr = null;
                        String deviceMac = null;
                        try { deviceAddr = device.getAddress(); } catch (SecurityException ignored) {}
                        try { deviceMac = device.getName(); } catch (SecurityException ignored) {}
                        // Only a non-empty address is stored, and a missing device name is
                        // replaced by the default name.
                        if (deviceAddr != null && !deviceAddr.isEmpty()) {
                            app.setAiEarphoneAudioReady(true, deviceMac != null ? deviceMac : "AI耳机", deviceAddr);
                            android.util.Log.d("AIEarphoneActivity", "从SCO已连接设备学习MAC: " + deviceAddr);
                        }
                    }
                }
            }
        }

        // Last fallback: if no link was found above, the AppUtils ready check can still mark the
        // earphone as connected.
        if (!audioConnected) {
            boolean readyFlag = com.pelverex.ai.util.AppUtils.isAiEarphoneReady(sbtMgr);
            if (readyFlag) {
                audioConnected = true;
                android.util.Log.d("AIEarphoneActivity", "回退到就绪标记，且本体MAC实时查得已连接");
            }
        }

        // One color is applied to the status text, the secondary text and both icons, so all of
        // them always agree.
        int color = audioConnected ? getColor(R.color.status_connected) : getColor(R.color.status_disconnected);
        statusText.setText(audioConnected ? "已连接" : "未连接");
        statusText.setTextColor(color);

        if (secondaryStatusText != null) {
            secondaryStatusText.setText(audioConnected ? "已连接" : "未连接");
            secondaryStatusText.setTextColor(color);
        }
        if (bluetoothIcon != null) bluetoothIcon.setColorFilter(color);
        if (audioIcon != null) audioIcon.setColorFilter(color);

        android.util.Log.d("AIEarphoneActivity", "连接状态更新: audioConnected=" + audioConnected
                + ", sbtMgr.isAudioConnected=" + (sbtMgr != null && sbtMgr.audioConnected)
                + ", earphoneName=" + app.getAiEarphoneName()
                + ", earphoneMac=" + app.getAiEarphoneMac());
    }
}
