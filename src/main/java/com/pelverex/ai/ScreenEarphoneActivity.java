/*
 * Shows the state of the screen earphone's BLE data link and its classic audio link (A2DP plus
 * HFP), and offers actions that depend on whether all three links are up. onCreate wires the views
 * and click handlers, resolves the earphone MAC once, and calls refreshStatus. refreshTask is
 * posted to the main-thread handler on resume and removed on pause and destroy, so it only runs
 * while the screen is in the foreground. refreshStatus recomputes audioReady and drives the
 * wasReady/reconnectPrompted pair, which shows the disconnect dialog once per drop. reconnectAudio
 * falls back to device selection when BLE or a target address is missing.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.util.AppUtils;

import compat.ColorResolver;

/**
 * 展示屏幕耳机的连接状态和操作入口
 */
public class ScreenEarphoneActivity extends AppCompatActivity {

    public TextView statusText;
    public TextView audioStatusText;
    public TextView actionButtonText;
    public TextView hintView;
    public View progressView;
    /**
     * Bound to the main looper, so refreshTask and the delayed task from reconnectAudio run on the
     * UI thread and can write to views directly.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String screenEarphoneMac;
    /**
     * Recomputed from scratch by every refreshStatus call; true only when BLE, A2DP and HFP were
     * all connected at that call.
     */
    public boolean audioReady;
    /**
     * Set on the first ready state and never cleared in this class, so no disconnect dialog
     * appears if the screen never reached ready.
     */
    public boolean wasReady = false;
    /**
     * Set when the dialog is shown and cleared when ready again; ready, lost, lost shows one
     * dialog, while ready, lost, ready, lost shows two.
     */
    public boolean reconnectPrompted = false;
    public final PeriodicTaskRunnable refreshTask = new PeriodicTaskRunnable(this, 10);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_earphone);

        View btnBack = findViewById(R.id.btn_back);
        // One listener class serves every click target here and the integer selects the action, so
        // each view must keep its own code.
        btnBack.setOnClickListener(new ScreenEarphoneClickListener(this, 0));

        statusText = findViewById(R.id.ble_status_text);  // BLE status
        audioStatusText = findViewById(R.id.audio_status_text);  // HFP/A2DP audio status
        actionButtonText = findViewById(R.id.action_button_text);
        hintView = findViewById(R.id.device_disconnect_hint);
        progressView = findViewById(R.id.progress_view);

        hintView.setOnClickListener(new ScreenEarphoneClickListener(this, 1));
        findViewById(R.id.btn_chat).setOnClickListener(new ScreenEarphoneClickListener(this, 2));
        findViewById(R.id.btn_meeting).setOnClickListener(new ScreenEarphoneClickListener(this, 3));
        findViewById(R.id.btn_firmware_update).setOnClickListener(new ScreenEarphoneClickListener(this, 4));
        progressView.setOnClickListener(new ScreenEarphoneClickListener(this, 5));

        App app = App.getInstance();
        // 初始化屏动耳机 MAC 地址（优先从 screen_earphone_mac 获取，回退到 screen_earphone_classic_mac）
        screenEarphoneMac = app.getScreenEarphoneMac();
        // When both the primary and classic MAC are missing, the field stays null or empty and
        // refreshStatus reports audio as not connected.
        if (screenEarphoneMac == null || screenEarphoneMac.isEmpty()) {
            screenEarphoneMac = app.getScreenEarphoneClassicMac();
        }

        // 初始状态刷新
        refreshStatus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before posting keeps at most one pending copy in the queue, even if onResume
        // runs again without an onPause in between.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Also removed on destroy, so no queued run touches views after teardown.
        mainHandler.removeCallbacks(refreshTask);
    }

    /**
     * Reads both managers from App on every call, rewrites the labels, button text and hint, and
     * may issue an HFP connect as a side effect; it writes to views, so it must run on the main
     * thread.
     */
    public final void refreshStatus() {
        App app = App.getInstance();

        // BLE connection status (data line)
        BleConnectionManager ble = app.getBleConnectionManager();
        // A null manager counts as disconnected instead of failing.
        boolean bleConnected = ble != null && ble.isConnected();
        statusText.setText(bleConnected ? "已连接" : "已断开");
        statusText.setTextColor(ColorResolver.getColor(this, bleConnected ? R.color.success : R.color.warning));

        // HFP/A2DP audio connection status (audio line)
        BluetoothScoManager bsm = app.getSystemBluetoothManager();
        // Both audio checks need a non-empty MAC and a non-null manager; otherwise they are false
        // and the audio label shows not connected.
        boolean a2dpConnected = screenEarphoneMac != null && !screenEarphoneMac.isEmpty()
                && bsm != null && bsm.isAddressConnectedByProfile(screenEarphoneMac);
        boolean hfpConnected = screenEarphoneMac != null && !screenEarphoneMac.isEmpty()
                && bsm != null && bsm.isHfpConnected(screenEarphoneMac);

        // Proactively try HFP connect if A2DP is connected but HFP is not yet connected.
        if (a2dpConnected && !hfpConnected && bsm != null && screenEarphoneMac != null && !screenEarphoneMac.isEmpty()) {
            // Each refresh in this state issues another HFP connect request until HFP reports
            // connected.
            bsm.connectHfp(screenEarphoneMac);
        }

        // Audio status text logic (includes HFP state)
        if (a2dpConnected && hfpConnected) {
            audioStatusText.setText("音频已就绪");
            audioStatusText.setTextColor(ColorResolver.getColor(this, R.color.success));
        } else if (a2dpConnected && !hfpConnected) {
            audioStatusText.setText("音频部分就绪（缺少通话音频）");
            audioStatusText.setTextColor(ColorResolver.getColor(this, R.color.warning));
        } else {
            audioStatusText.setText("音频未连接");
            audioStatusText.setTextColor(ColorResolver.getColor(this, R.color.text_hint));
        }

        // audioReady requires BLE, A2DP and HFP
        audioReady = bleConnected && a2dpConnected && hfpConnected;

        progressView.setAlpha(1f);
        // audioReady counts BLE as well, so the button can say waiting even when the audio label
        // shows ready.
        actionButtonText.setText(audioReady ? "开始翻译" : "等待音频就绪");

        // hint 仅在未就绪时显示
        hintView.setVisibility(!audioReady ? View.VISIBLE : View.GONE);

        // 当两条连接都恢复后，重置重连提示标志，允许下次断连时再提示
        if (audioReady) {
            wasReady = true;
            reconnectPrompted = false;
        } else if (wasReady && !reconnectPrompted) {
            // 连接从就绪变为未就绪：仅提示一次
            reconnectPrompted = true;
            // Example: ready, then BLE drops: wasReady is true and reconnectPrompted false, so the
            // dialog shows and the flag is set; the next refresh while still down shows nothing.
            AppUtils.showDisconnectedDialog(this, "AI翻译学习机");
        }
    }

    /**
     * Requires BLE first; the classic MAC is re-read from App here, so a value stored after
     * onCreate can still be used.
     */
    public final void reconnectAudio() {
        App app = App.getInstance();
        BleConnectionManager ble = app.getBleConnectionManager();
        if (ble == null || !ble.isConnected()) {
            AppUtils.openDeviceSelect(this);
            return;
        }
        String targetMac = screenEarphoneMac;
        if (targetMac == null || targetMac.isEmpty()) {
            targetMac = app.getScreenEarphoneClassicMac();
        }
        BluetoothScoManager bsm = app.getSystemBluetoothManager();
        if (bsm == null || targetMac == null || targetMac.isEmpty()) {
            AppUtils.openDeviceSelect(this);
            return;
        }
        Toast.makeText(this, "正在重新连接音频...", Toast.LENGTH_SHORT).show();
        // Requests a general connect and an HFP connect to the same address, in that order.
        bsm.connectDevice(targetMac);
        bsm.connectHfp(targetMac);
        // The follow-up task with code 2 runs on the main thread 500 ms after the connect requests
        // are issued.
        mainHandler.postDelayed(new UiTaskRunnable2(this, 2), 500);
    }
}
