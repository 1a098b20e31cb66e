/*
 * Drives an eye massager from a screen of status text and buttons, keeping power, music, massage
 * mode and hot/cold mode in a private preferences file. refreshConnection takes the shared
 * commander from App. When that commander differs from the static lastManager, it is treated as a
 * new device and the stored state is reset to powered on, music on and vibration off. Button sends
 * go through debounceCommand, which waits 500 ms and lets a later request with the same task id
 * replace an earlier one, while applyMode and applyTemp turn indexes into command bytes. onResume
 * registers receivers, a BLE listener and delayed tasks, and onPause removes them.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.util.AppUtils;

import compat.PermissionHelper;

import java.util.HashMap;
import java.util.Locale;

/**
 * 护眼仪页面
 */
public class EyeMassagerActivity extends BaseActivity {

    /**
     * First argument to sendCommand, selecting whether the second value is a massage mode or a
     * hot/cold setting.
     */
    private static final int CMD_MODE = 0x01;
    private static final int CMD_TEMP = 0x02;

    private static final String EYE_MUSIC_ON = "eye_music_on";
    /** 开机状态 */
    private static final String EYE_POWER_ON = "eye_power_on";

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by task id, so each control has at most one delayed send waiting; onDestroy cancels
     * whatever is still queued.
     */
    public final HashMap<String, Runnable> pendingTasks = new HashMap<>();
    public SharedPreferences prefs;
    public EyeMassagerCommander deviceManager;
    /** 上一次关联的设备 manager（用于检测切换设备） */
    public static EyeMassagerCommander lastManager;
    public boolean powerOn = false;
    public boolean musicOn = false;  // 默认关闭，进入后由 refreshConnection 唤醒时开启

    /**
     * Used directly as indexes into modeNames and tempNames, so they must stay within 0 to 4 and 0
     * to 3. Mode index 4 is the vibration-off state, which also makes music display as off.
     */
    public int modeIndex = 0;
    public int tempIndex = 3;

    public final String[] modeNames = {"自动模式", "眼保健操", "活力模式", "护眼模式", "震动关闭"};
    public final String[] tempNames = {"热敷模式", "冷敷模式", "冷热模式", "冷热关闭"};

    public TextView titleText;
    public TextView deviceText;
    public TextView statusText;
    public BluetoothEventListener bleListener;
    /**
     * The integer selects each receiver's behaviour. Both receivers are registered in onResume and
     * unregistered in onPause.
     */
    public final EyeMassagerReceiver voiceReceiver = new EyeMassagerReceiver(this, 0);
    public final EyeMassagerReceiver wakeReceiver = new EyeMassagerReceiver(this, 1);

    public boolean hasPendingPoll = false;
    public final EyeMassagerTask pollTask = new EyeMassagerTask(this, 0);
    public final PeriodicTaskRunnable refreshTask = new PeriodicTaskRunnable(this, 5);

    /**
     * State is loaded before refreshConnection runs, so the first status text shows the saved
     * values even when no commander is available yet.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_massager);

        prefs = getSharedPreferences("eye_massager_voice_state", MODE_PRIVATE);

        deviceText = findViewById(R.id.deviceName);
        statusText = findViewById(R.id.deviceStatus);
        titleText = findViewById(R.id.pageTitle);

        // 隐藏设备名称
        if (deviceText != null) deviceText.setVisibility(View.GONE);
        loadState();

        // 设置设备名称（依次取已选、控制、已连接设备）
        BluetoothDevice device = App.getInstance().getSelectedBluetoothDevice();
        if (device == null) device = App.getInstance().getControlBluetoothDevice();
        if (device == null) device = App.getInstance().getConnectedDevice();
        if (device != null) {
            String name;
            // On API 31 and above, reading the name or address needs BLUETOOTH_CONNECT. Without
            // it, or when the call still throws SecurityException, a placeholder name and an empty
            // address are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && PermissionHelper.checkPermission(this, "android.permission.BLUETOOTH_CONNECT")
                    != PackageManager.PERMISSION_GRANTED) {
                name = "未知设备";
            } else {
                try {
                    name = device.getName();
                    if (name == null) name = "未知设备";
                } catch (SecurityException e) {
                    name = "未知设备";
                }
            }
            String address;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && PermissionHelper.checkPermission(this, "android.permission.BLUETOOTH_CONNECT")
                    != PackageManager.PERMISSION_GRANTED) {
                address = "";
            } else {
                try {
                    address = device.getAddress();
                    if (address == null) address = "";
                } catch (SecurityException e) {
                    address = "";
                }
            }
            deviceText.setText(name + "\n" + address);
        } else {
            deviceText.setText("未连接设备");
        }

        // The integer given to each listener selects which control it handles; 0 is the rebind
        // button.
        findViewById(R.id.btnBack).setOnClickListener(new EyeMassagerClickListener(this, 1));
        findViewById(R.id.powerButton).setOnClickListener(new EyeMassagerClickListener(this, 2));
        findViewById(R.id.btnMusic).setOnClickListener(new EyeMassagerClickListener(this, 3));
        findViewById(R.id.btnModeUp).setOnClickListener(new EyeMassagerClickListener(this, 4));
        findViewById(R.id.btnModeDown).setOnClickListener(new EyeMassagerClickListener(this, 5));
        findViewById(R.id.btnTempUp).setOnClickListener(new EyeMassagerClickListener(this, 6));
        findViewById(R.id.btnTempDown).setOnClickListener(new EyeMassagerClickListener(this, 7));
        findViewById(R.id.btnModeTag).setOnClickListener(new EyeMassagerClickListener(this, 8));
        findViewById(R.id.btnTempTag).setOnClickListener(new EyeMassagerClickListener(this, 9));
        findViewById(R.id.btnRebind).setOnClickListener(new EyeMassagerClickListener(this, 0));

        // 刷新设备连接状态
        refreshConnection();
    }

    /**
     * Missing keys give mode 0, hot/cold 3, music on and power off.
     */
    public final void loadState() {
        modeIndex = prefs.getInt("eye_mode_index", 0);
        tempIndex = prefs.getInt("eye_temp_index", 3);
        musicOn = prefs.getBoolean(EYE_MUSIC_ON, true);
        powerOn = prefs.getBoolean(EYE_POWER_ON, false);
    }

    public final void saveState() {
        prefs.edit()
                .putInt("eye_mode_index", modeIndex)
                .putInt("eye_temp_index", tempIndex)
                .putBoolean(EYE_MUSIC_ON, musicOn)
                .putBoolean(EYE_POWER_ON, powerOn)
                .apply();
    }

    /**
     * A null from App does not clear deviceManager, so a commander seen once stays in use for the
     * life of this activity.
     */
    public final void refreshConnection() {
        EyeMassagerCommander manager = App.getInstance().getEyeMassagerDeviceManager();
        if (manager != null) {
            deviceManager = manager;
        }
        // 设备从无到有 或 设备切换了 → 开机 + 开音乐 + 震动关闭
        if (deviceManager != null && deviceManager != lastManager) {
            lastManager = deviceManager;
            loadState();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(EYE_MUSIC_ON, true);
            editor.putInt("eye_mode_index", 4);      // 震动关闭
            editor.remove("eye_pending_music");
            editor.putBoolean(EYE_POWER_ON, true);   // 开机
            editor.apply();
            musicOn = true;
            modeIndex = 4;
            powerOn = true;
            updateStatusText();
        }
        // Without a commander the same fields are shown under a connecting header. With one, any
        // queued poll is cancelled and the connected text is shown.
        if (deviceManager == null) {
            String power = powerOn ? "已开机" : "已关机";
            String mode = modeNames[modeIndex];
            String temp = tempNames[tempIndex];
            String music = (musicOn && modeIndex != 4) ? "已打开" : "已关闭";
            statusText.setText(String.format(Locale.getDefault(), "连接中...\n电源：%s\n模式：%s\n冷热：%s\n音乐：%s", power, mode, temp, music));
        } else {
            handler.removeCallbacks(pollTask);
            hasPendingPoll = false;
            updateStatusText();
        }
    }

    /**
     * With no commander nothing is queued: the user gets a toast if AppUtils reports a connection,
     * otherwise a connect prompt, and a connection refresh is attempted.
     */
    public final void debounceCommand(String taskId, Runnable sendStep) {
        EyeMassagerCommander dev = deviceManager;
        if (dev == null) {
            if (AppUtils.isBleConnected()) { showToast("控制通道尚未连接，请稍候..."); }
            else { AppUtils.showNotConnectedDialog(this, "护眼仪"); }
            refreshConnection();
            return;
        }
        // The previous runnable for this id is cancelled before the new one is posted, so rapid
        // taps collapse. Three mode taps within 500 ms lead to one delayed dispatch carrying the
        // last sendStep.
        Runnable existing = pendingTasks.get(taskId);
        if (existing != null) handler.removeCallbacks(existing);
        Runnable task = new DispatchRunnable(2, this, sendStep, taskId);
        pendingTasks.put(taskId, task);
        handler.postDelayed(task, 500);
    }

    /** 应用按摩模式 */
    public final void applyMode(int newIndex) {
        // This method neither changes modeIndex nor saves state; it only sends commands.
        EyeMassagerCommander dev = deviceManager;
        if (dev == null) return;
        // Mode command bytes are the index plus one, 0x01 to 0x05, and any out-of-range index is
        // sent as vibration off.
        switch (newIndex) {
            case 0:  // 自动模式
                dev.sendCommand(CMD_MODE, 0x01);
                break;
            case 1:  // 眼保健操
                dev.sendCommand(CMD_MODE, 0x02);
                break;
            case 2:  // 活力模式
                dev.sendCommand(CMD_MODE, 0x03);
                break;
            case 3:  // 护眼模式
                dev.sendCommand(CMD_MODE, 0x04);
                break;
            case 4:  // 震动关闭
            default:
                dev.sendCommand(CMD_MODE, 0x05);
                break;
        }
        // 切换到「震动关闭」(index=4) 时不再发音乐指令。
        if (newIndex == 4) return;
        // 其他模式:如有待恢复的音乐,延迟恢复播放
        SharedPreferences prefs = this.prefs;
        // "none" marks that nothing is pending. The key is removed before the delayed task is
        // posted, so the stored value is replayed once, 250 ms after the mode command.
        String pending = prefs.getString("eye_pending_music", "none");
        if (!"none".equals(pending)) {
            prefs.edit().remove("eye_pending_music").apply();
            handler.postDelayed(new TaskRunnable(this, 12, pending), 250);
        }
    }

    /** 应用冷热模式 */
    public final void applyTemp(int newIndex) {
        // tempIndex and power are updated and saved even when no commander is set, so the screen
        // and stored state change without a command being sent.
        tempIndex = newIndex;
        EyeMassagerCommander dev = deviceManager;
        if (dev != null) {
            // Hot/cold bytes do not follow the index: 0 sends 0x02, 1 sends 0x01, 2 sends 0x03,
            // and 3 or any other value sends 0x00.
            switch (newIndex) {
                case 0:  // 热敷
                    dev.sendCommand(CMD_TEMP, 0x02);
                    break;
                case 1:  // 冷敷
                    dev.sendCommand(CMD_TEMP, 0x01);
                    break;
                case 2:  // 冷热交替
                    dev.sendCommand(CMD_TEMP, 0x03);
                    break;
                case 3:  // 冷热关闭
                default:
                    dev.sendCommand(CMD_TEMP, 0x00);
                    break;
            }
        }
        // 切换冷热模式时自动开机
        powerOn = true;
        saveState();
        showToast("当前冷热：" + tempNames[tempIndex]);
        updateStatusText();
    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Music shows as on only when musicOn is true and the mode is not 4. For example, musicOn true
     * with mode 2 shows on, but with mode 4 it shows off.
     */
    public final void updateStatusText() {
        String power = powerOn ? "已开机" : "已关机";
        String mode = modeNames[modeIndex];
        String temp = tempNames[tempIndex];
        String music = (musicOn && modeIndex != 4) ? "已打开" : "已关闭";
        statusText.setText(String.format(Locale.getDefault(), "已连接\n电源：%s\n模式：%s\n冷热：%s\n音乐：%s", power, mode, temp, music));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registers as the current activity in App; onPause clears this only if no other activity
        // has replaced it since.
        App.getInstance().setCurrentActivity(this);
        // 重新加载 prefs
        loadState();
        // Reloading first makes refreshConnection start from the values stored now rather than
        // those held since the last pause.
        refreshConnection();
        IntentFilter filter = new IntentFilter("com.pelverex.ai.ACTION_EYE_MASSAGER_VOICE_CONTROL");
        try {
            // On API 33 and above the receivers are registered as not exported, so only this app's
            // broadcasts reach them; registration errors are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(voiceReceiver, filter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(voiceReceiver, filter);
        } catch (Exception e) {}
        // 注册唤醒状态广播
        IntentFilter wakeFilter = new IntentFilter("com.pelverex.ai.ACTION_WAKE_STATE_CHANGED");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(wakeReceiver, wakeFilter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(wakeReceiver, wakeFilter);
        } catch (Exception e) {}
        // 注册蓝牙事件监听
        if (bleListener == null) {
            BleConnectionManager mgr = App.getInstance().getBleConnectionManager();
            if (mgr != null) {
                bleListener = new BluetoothEventListener(this, 1);
                mgr.addListener(bleListener);
            }
        }
        // refreshTask runs 800 ms after resuming and pollTask after 40 s. Both are removed in
        // onPause, so neither fires while the page is in the background.
        handler.postDelayed(refreshTask, 800);
        handler.postDelayed(pollTask, 40000);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (bleListener != null) {
            BleConnectionManager mgr = App.getInstance().getBleConnectionManager();
            if (mgr != null) mgr.removeListener(bleListener);
            bleListener = null;
        }
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(pollTask);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // the empty catch absorbs.
        try { unregisterReceiver(voiceReceiver); } catch (Exception e) {}
        try { unregisterReceiver(wakeReceiver); } catch (Exception e) {}
        if (App.getInstance().getCurrentActivity() == this) App.getInstance().setCurrentActivity(null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        // Queued debounced sends are cancelled, so none reaches the device after the page is gone.
        for (Runnable r : pendingTasks.values()) handler.removeCallbacks(r);
        pendingTasks.clear();
        // These repeat the unregistering already done in onPause, so in the usual lifecycle order
        // they throw and the catch swallows it.
        try { unregisterReceiver(voiceReceiver); } catch (Exception e) {}
        try { unregisterReceiver(wakeReceiver); } catch (Exception e) {}
    }
}
