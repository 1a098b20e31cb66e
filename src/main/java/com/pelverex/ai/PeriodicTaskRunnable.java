/*
 * Runs one of twelve repeating or one-shot tasks, chosen by the kind code given at construction,
 * against the activity passed with it. Each run casts that activity to the type the kind expects
 * and reads or updates its fields. Most branches then post this same instance back onto that
 * activity's Handler, so the loop continues until a condition fails or the callback is removed.
 * Kind and activity must match, because a mismatched pair throws ClassCastException on the first
 * run. The kinds cover banner paging, diagnostic log refresh, classic Bluetooth readiness polling
 * with a 15-second timeout, recording timers, a deferred spoken hint and an audio auto-connect
 * check.
 */
package com.pelverex.ai;

import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.CarouselAdapter;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.TtsPlayer;

import compat.PermissionHelper;

public final class PeriodicTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 11 have their own case, and any other value falls
     * to the video-recording timer in the default branch.
     */
    public final int kind;
    /**
     * Held strongly, so a pending post keeps this activity reachable until the callback runs or is
     * removed from the handler.
     */
    public final AppCompatActivity target;

    /**
     * The caller must pair the kind with the matching activity subclass, since run() casts without
     * checking.
     */
    public PeriodicTaskRunnable(AppCompatActivity baseActivity, int i) {
        this.kind = i;
        this.target = baseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Handler handler;
        String formatted;
        int i = this.kind;
        AppCompatActivity baseActivity = this.target;
        // Each kind is a self-rescheduling task bound to one activity type.
        switch (i) {
            case 0:
                AIShopActivity aIShopActivity = (AIShopActivity) baseActivity;
                // Passes the next index with wraparound: with 4 banner items and current item 3,
                // (3+1)%4 gives 0.
                aIShopActivity.bannerPager.setCurrentItem((aIShopActivity.bannerPager.getCurrentItem() + 1) % aIShopActivity.bannerItems.size(), true);
                // Reposts every 3 seconds with no stop condition in this branch, so the loop ends
                // only when the handler's callbacks are removed elsewhere.
                aIShopActivity.handler.postDelayed(this, 3000L);
                return;
            case 1:
                AlbumActivity albumActivity = (AlbumActivity) baseActivity;
                Dialog dialog = albumActivity.diagnosticDialog;
                // Refreshes the text only while the dialog is showing and the view exists. Once
                // the dialog closes the task stops reposting itself, so no separate cancellation
                // is needed.
                if (dialog != null && dialog.isShowing() && albumActivity.logView != null) {
                    albumActivity.logView.setText(DiagnosticLog.getLogText());
                    albumActivity.refreshHandler.postDelayed(this, 700L);
                }
                return;
            case 2:
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) baseActivity;
                // Polls only while a classic connection is pending with a known address. A true
                // result from checkClassicBluetoothReadyAndContinue ends the polling.
                if (connectDeviceActivity.classicActive && connectDeviceActivity.classicAddress != null && !connectDeviceActivity.checkClassicBluetoothReadyAndContinue()) {
                    BluetoothScoManager systemBluetoothManager = App.getInstance().getSystemBluetoothManager();
                    handler = connectDeviceActivity.mainHandler;
                    // A bonded device resets the start time on every tick, so the timeout counts
                    // only time spent unbonded. A device that stays bonded keeps being polled
                    // every 500 ms.
                    if (systemBluetoothManager != null && systemBluetoothManager.isPairedAddress(connectDeviceActivity.classicAddress)) {
                        connectDeviceActivity.classicStartTime = System.currentTimeMillis();
                        handler.postDelayed(this, 500L);
                        return;
                    }
                    // Wait since the last reset: a start of 10,000 ms and a current time of 25,200
                    // ms give 15,200 ms, which reaches the 15-second limit.
                    long currentTimeMillis = System.currentTimeMillis() - connectDeviceActivity.classicStartTime;
                    if (currentTimeMillis >= 15000) {
                        StringBuilder sb = new StringBuilder("经典蓝牙连接超时，展示引导弹窗: ");
                        sb.append(connectDeviceActivity.classicAddress);
                        Log.w("ConnectDeviceActivity", sb.toString());
                        ConnectionDiagnostics.markClassicTimeout("经典蓝牙等待 " + currentTimeMillis + "ms 未就绪，已弹引导弹窗: " + connectDeviceActivity.classicAddress);
                        // Drops any other queued copy of this runnable before the dialog appears,
                        // so the poll cannot fire again after the timeout.
                        handler.removeCallbacks(this);
                        connectDeviceActivity.showPairingDialog();
                        return;
                    }
                    // Under 15 seconds and not bonded: check again in 500 ms.
                    handler.postDelayed(this, 500L);
                    return;
                }
                return;
            case 3:
                DeviceActivity deviceActivity = (DeviceActivity) baseActivity;
                // Same bonded-reset and 15-second timeout logic as kind 2, using the device
                // activity's fields and ending with its confirm dialog.
                if (deviceActivity.waitingForClassic && deviceActivity.pendingMac != null && !deviceActivity.resumeAudioIfReady()) {
                    BluetoothScoManager systemBluetoothManager2 = App.getInstance().getSystemBluetoothManager();
                    handler = deviceActivity.mainHandler;
                    if (systemBluetoothManager2 != null && systemBluetoothManager2.isPairedAddress(deviceActivity.pendingMac)) {
                        deviceActivity.classicWaitStart = System.currentTimeMillis();
                        handler.postDelayed(this, 500L);
                        return;
                    }
                    long currentTimeMillis2 = System.currentTimeMillis() - deviceActivity.classicWaitStart;
                    if (currentTimeMillis2 >= 15000) {
                        StringBuilder sb2 = new StringBuilder("经典蓝牙连接超时，展示引导弹窗: ");
                        sb2.append(deviceActivity.pendingMac);
                        Log.w("DeviceActivity", sb2.toString());
                        ConnectionDiagnostics.markClassicTimeout("经典蓝牙等待 " + currentTimeMillis2 + "ms 未就绪，已弹引导弹窗: " + deviceActivity.pendingMac);
                        handler.removeCallbacks(this);
                        deviceActivity.showClassicUuidDialog();
                        return;
                    }
                    handler.postDelayed(this, 500L);
                    return;
                }
                return;
            case 4:
                DeviceSelectActivity deviceSelectActivity = (DeviceSelectActivity) baseActivity;
                // Exits under the same three conditions as the branches above, read through
                // the activity's fields: not waiting, no pending address, or the continue attempt succeeded.
                if (!deviceSelectActivity.waitingClassicBluetoothResult || deviceSelectActivity.pendingClassicBluetoothAddress == null || deviceSelectActivity.checkClassicBluetoothReadyAndContinue()) {
                    return;
                }
                BluetoothScoManager systemBluetoothManager3 = App.getInstance().getSystemBluetoothManager();
                if (systemBluetoothManager3 != null && systemBluetoothManager3.isPairedAddress(deviceSelectActivity.pendingClassicBluetoothAddress)) {
                    deviceSelectActivity.classicBluetoothWaitStartMs = System.currentTimeMillis();
                    deviceSelectActivity.uiHandler.postDelayed(this, 500L);
                    return;
                }
                long currentTimeMillis3 = System.currentTimeMillis() - deviceSelectActivity.classicBluetoothWaitStartMs;
                if (currentTimeMillis3 >= 15000) {
                    StringBuilder sb3 = new StringBuilder("经典蓝牙连接超时，展示引导弹窗: ");
                    sb3.append(deviceSelectActivity.pendingClassicBluetoothAddress);
                    Log.w("DeviceSelectActivity", sb3.toString());
                    ConnectionDiagnostics.markClassicTimeout("经典蓝牙等待 " + currentTimeMillis3 + "ms 未就绪，已弹引导弹窗: " + deviceSelectActivity.pendingClassicBluetoothAddress);
                    // Clears queued copies so that the guide is the last step of this poll.
                    deviceSelectActivity.uiHandler.removeCallbacks(this);
                    deviceSelectActivity.showClassicBluetoothGuideDialog();
                    return;
                }
                deviceSelectActivity.uiHandler.postDelayed(this, 500L);
                return;
            case 5:
                EyeMassagerCommander commander = EyeMassagerActivity.lastManager;
                EyeMassagerActivity eyeMassagerActivity = (EyeMassagerActivity) baseActivity;
                // Refreshes the connection first, then retries each second only while
                // deviceManager is still null. Once it is set the task stops.
                eyeMassagerActivity.refreshConnection();
                if (eyeMassagerActivity.deviceManager == null) {
                    eyeMassagerActivity.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
            case 6:
                ProductDetailActivity productDetailActivity = (ProductDetailActivity) baseActivity;
                CarouselAdapter carouselAdapter = productDetailActivity.carouselAdapter;
                // Advances only when the adapter is absent or holds more than one real item, so a
                // single-item carousel stops the loop. The next index is not wrapped in this
                // branch.
                if (carouselAdapter == null || carouselAdapter.getRealCount() > 1) {
                    productDetailActivity.carouselPager.setCurrentItem(productDetailActivity.carouselPager.getCurrentItem() + 1, true);
                    Handler handler2 = productDetailActivity.mainHandler;
                    // Without a handler the page still advances once, but no repeat is scheduled.
                    if (handler2 != null) {
                        handler2.postDelayed(this, 3000L);
                        return;
                    }
                    return;
                }
                return;
            case 7:
                RecorderActivity recorderActivity = (RecorderActivity) baseActivity;
                Log.d("RecorderActivity", "定时器执行: isRecording=" + recorderActivity.isRecording);
                // The recording flag is the only stop condition: once it is false, the next tick
                // logs and does not repost.
                if (recorderActivity.isRecording) {
                    recorderActivity.refreshRecordingTime();
                    recorderActivity.timerHandler.postDelayed(this, 1000L);
                    return;
                } else {
                    Log.d("RecorderActivity", "定时器停止: isRecording=" + recorderActivity.isRecording);
                    return;
                }
            case 8:
                RecorderControlActivity recorderControlActivity = (RecorderControlActivity) baseActivity;
                if (recorderControlActivity.isRecording) {
                    // Whole seconds since recordingStartTime, split into minutes and seconds. 125 s shows
                    // as 02:05, and minutes are not capped, so 3,700 s shows as 61:40.
                    long currentTimeMillis4 = (System.currentTimeMillis() - recorderControlActivity.recordingStartTime) / 1000;
                    long j = currentTimeMillis4 / 60;
                    recorderControlActivity.timerText.setText(String.format("%02d:%02d", Long.valueOf(j), Long.valueOf(currentTimeMillis4 % 60)));
                    recorderControlActivity.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
            case 9:
                RobotSettingsActivity robotSettingsActivity = (RobotSettingsActivity) baseActivity;
                // Does nothing once the activity is finishing or destroyed, so nothing is spoken
                // after it goes away.
                if (robotSettingsActivity.isFinishing() || robotSettingsActivity.isDestroyed()) {
                    return;
                }
                // True once more than 15 seconds have passed since lastActionTime on the
                // elapsed-realtime clock, which wall-clock changes do not affect.
                boolean z = SystemClock.elapsedRealtime() - robotSettingsActivity.lastActionTime > 15000;
                // While another utterance holds the current callback and 15 seconds have not
                // passed, waits in 200 ms steps. After that the hint is spoken anyway, and only
                // once, since this path does not repost.
                if (TtsPlayer.currentCallback != null && !z) {
                    robotSettingsActivity.mainHandler.postDelayed(this, 200L);
                    return;
                }
                TtsPlayer.speak(robotSettingsActivity.getApplicationContext(), "这一页可以改我的名字、你的称呼、你喜欢的标签，还有我的性格。这些都是我刚才从你说的话里记下来的，要是有不对的地方直接改就行；不想动也没关系，跳过也一样能用。", null);
                return;
            case 10:
                ScreenEarphoneActivity screenEarphoneActivity = (ScreenEarphoneActivity) baseActivity;
                screenEarphoneActivity.refreshStatus();
                // Polls status every 2 seconds with no stop condition in this branch.
                screenEarphoneActivity.mainHandler.postDelayed(this, 2000L);
                return;
            case 11:
                int i3 = SimultaneousInterpretationActivity.INIT_VALUE;
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = (SimultaneousInterpretationActivity) baseActivity;
                // Equipment kind 8 returns at once; the log line gives the reason as audio carried
                // over A2DP/LE.
                if (App.getInstance().getEquipmentKind() == 8) {
                    Log.d("SimultaneousInterpretationActivity", "AI耳机类型，跳过经典蓝牙自动连接(音频经A2DP/LE)");
                    return;
                }
                // Checks run in a fixed order: SCO audio already connected, no selected device,
                // device already connected, then paired but not connected. Each early return only
                // logs.
                if (simultaneousInterpretationActivity.bluetoothManager != null && simultaneousInterpretationActivity.bluetoothManager.audioConnected) {
                    Log.d("SimultaneousInterpretationActivity", "音频已连接，跳过自动连接");
                    return;
                }
                BluetoothDevice selectedBluetoothDevice = App.getInstance().getSelectedBluetoothDevice();
                if (selectedBluetoothDevice == null) {
                    Log.d("SimultaneousInterpretationActivity", "没有选择蓝牙设备，跳过自动连接");
                    return;
                }
                if (simultaneousInterpretationActivity.bluetoothManager == null) {
                    return;
                }
                String address = selectedBluetoothDevice.getAddress();
                if (simultaneousInterpretationActivity.bluetoothManager.isDeviceConnectedWithCacheCheck(address)) {
                    Log.d("SimultaneousInterpretationActivity", "设备经典蓝牙已连接，跳过重连");
                    return;
                }
                // A device that is not in the paired-but-not-connected state goes to
                // connectBluetoothAudio. Only that state reaches the dialog below.
                if (!simultaneousInterpretationActivity.bluetoothManager.isPairedButNotConnected(address)) {
                    Log.d("SimultaneousInterpretationActivity", "经典蓝牙连接中...");
                    Log.d("SimultaneousInterpretationActivity", "开始自动连接经典蓝牙");
                    simultaneousInterpretationActivity.connectBluetoothAudio();
                    return;
                }
                Log.d("SimultaneousInterpretationActivity", "设备已配对但未连接，显示跳转提示");
                if (simultaneousInterpretationActivity.isFinishing() || simultaneousInterpretationActivity.isDestroyed()) {
                    Log.d("SimultaneousInterpretationActivity", "Activity已销毁，跳过显示蓝牙连接弹窗");
                    return;
                }
                String str = "蓝牙设备";
                try {
                    // On API 31 and later, reading the name needs BLUETOOTH_CONNECT. When it is
                    // not granted the generic label is kept and getName is not called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionHelper.checkSelfPermission(simultaneousInterpretationActivity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        str = "蓝牙设备";
                    } else {
                        str = selectedBluetoothDevice.getName();
                    }
                } catch (Exception e) {
                    // Fall back to the generic device label.
                }
                // A null or empty name falls back to the generic label.
                if (str == null || str.isEmpty()) {
                    str = "蓝牙设备";
                }
                View inflate = simultaneousInterpretationActivity.getLayoutInflater().inflate(R.layout.dialog_time_limit_hint, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(simultaneousInterpretationActivity);
                builder.setView(inflate);
                // Cannot be cancelled, so the dialog closes only through the two buttons wired
                // below.
                builder.setCancelable(false);
                TextView textView = (TextView) inflate.findViewById(R.id.exitConfirm);
                TextView textView2 = (TextView) inflate.findViewById(R.id.next);
                TextView textView3 = (TextView) inflate.findViewById(R.id.cancel);
                textView.setText("「" + str + "」已配对但未连接。\n请到系统蓝牙设置里手动连接设备。");
                AlertDialog create = builder.create();
                AppUtils.styleDialogWindow(create, 0);
                // The next button gets listener code 16 bound to this activity and the dialog.
                // Cancel uses code 6, which dismisses the dialog.
                textView2.setOnClickListener(new ActionClickListener4(simultaneousInterpretationActivity, 16, create));
                textView3.setOnClickListener(new DialogDismissListener2(create, 6));
                create.show();
                return;
            default:
                // Any kind outside 0 to 11 lands here and treats the activity as the video
                // recorder.
                long currentTimeMillis5 = System.currentTimeMillis();
                VideoRecordActivity videoRecordActivity = (VideoRecordActivity) baseActivity;
                // Seconds split into hours, minutes and seconds: 3,725 s gives 01:02:05, while 125
                // s has zero hours and shows as 02:05. Hours wrap at 24.
                long j2 = (currentTimeMillis5 - videoRecordActivity.timestamp) / 1000;
                int i4 = (int) j2 % 60;
                int i5 = (int) ((j2 / 60) % 60);
                int i6 = (int) ((j2 / 3600) % 24);
                if (i6 > 0) {
                    Object[] objArr = new Object[3];
                    objArr[0] = Integer.valueOf(i6);
                    objArr[1] = Integer.valueOf(i5);
                    objArr[2] = Integer.valueOf(i4);
                    formatted = String.format("%02d:%02d:%02d", objArr);
                } else {
                    formatted = String.format("%02d:%02d", Integer.valueOf(i5), Integer.valueOf(i4));
                }
                videoRecordActivity.connectionHint.setText("录像时长: ".concat(formatted));
                // Updates every second with no stop condition in this branch.
                videoRecordActivity.handler.postDelayed(this, 1000L);
                return;
        }
    }
}
