/*
 * Drives the bucket control screen. Button listeners built in onCreate funnel into sendCommand,
 * which turns a command's ordinal into a one-byte opcode written through the humidifier GATT
 * handler and then arms a timeout on the main-thread handler. Device status reaches the screen
 * through a DeviceStatusCallback set on that handler, and buildStatusText formats the cached
 * power, gear, UV, humidity and timer fields. onResume registers the voice-control receiver and a
 * BLE listener, and onPause removes both, so each visible period holds exactly one of each. The
 * gear, power and UV values are stored under separate keys in one preferences file.
 */
package com.pelverex.ai;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;

import refreshReviews.MessageCodeMapper;
import app.receiver.DispatchingReceiver;
import text.TextTruncator;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.util.AppUtils;

/**
 * 茶水桶控制页面。
 * <p>
 * 提供电源、档位、UV、定时及模式控制的界面，发送指令后通过 Handler 启动等待超时任务，
 * 并通过 BroadcastReceiver 接收语音控制指令。
 */
public class BucketActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * How long sendCommand waits before the timeout task fires, unless another command or
     * cancelPendingTimeout removes it first.
     */
    private static final long COMMAND_WAIT_TIMEOUT_MS = 8000L;
    /**
     * Bound to the main looper, so a posted timeout task always runs on the UI thread, whichever
     * thread posted it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one timeout is posted at a time, and cancelPendingTimeout clears both the posting
     * and this reference, so null means nothing is pending.
     */
    public BucketTask timeoutTask;
    /**
     * Records the last command sent, together with pendingParam; both are written just before the
     * timeout is armed.
     */
    public int pendingCommand;
    public byte[] pendingParam;
    public boolean powerOn = false;
    public boolean uvOn = false;
    public int gear = DEFAULT_VALUE;
    public int humidity = DEFAULT_VALUE;
    /**
     * A value of 0 means no timer: buildStatusText then leaves out the timer line, and
     * showTimerDialog seeds its 0 to 12 picker from this value.
     */
    public int timerHours = DEFAULT_VALUE;//定时
    public TextView statusView;
    /**
     * Set only between onResume and onPause, while the listener is registered with the BLE
     * connection manager.
     */
    public BluetoothEventListener bleListener;
    /** The status callback this activity installed on the humidifier handler, if any. */
    private Object statusListener;
    /** 语音控制广播接收者 */
    public final DispatchingReceiver stateReceiver = new DispatchingReceiver(this, 3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bucket);
        // onResume registers the activity again and onPause clears it, so the app-wide reference
        // follows visibility.
        App.getInstance().setCurrentActivity(this);

        // 状态文本
        statusView = findViewById(R.id.statusView);


        // 返回按钮
        ImageButton backBtn = findViewById(R.id.backBtn);
        // Each listener gets this activity and an index; the click listeners use indexes 0 to 8,
        // while power and UV use BucketClickListener together with their own button (0 is UV).
        backBtn.setOnClickListener(new BucketClickListener2(this, 0));
        // statusView was assigned above, so this text is shown; setStatusText quietly does nothing
        // while statusView is still null.
        setStatusText("等待状态...");

        // 功能按钮
        ImageButton powerBtn = findViewById(R.id.powerBtn);
        ImageButton bubbleBtn = findViewById(R.id.bubbleBtn);
        ImageButton uvBtn = findViewById(R.id.uvBtn);
        ImageButton level1Btn = findViewById(R.id.level1Btn);
        ImageButton level2Btn = findViewById(R.id.level2Btn);
        ImageButton level3Btn = findViewById(R.id.level3Btn);
        ImageButton autoSleepBtn = findViewById(R.id.autoSleepBtn);
        ImageButton standbyBtn = findViewById(R.id.standbyBtn);

        powerBtn.setOnClickListener(new BucketClickListener(this, powerBtn, 1));
        bubbleBtn.setOnClickListener(new BucketClickListener2(this, 1));
        uvBtn.setOnClickListener(new BucketClickListener(this, uvBtn, 0));
        level1Btn.setOnClickListener(new BucketClickListener2(this, 2));
        level2Btn.setOnClickListener(new BucketClickListener2(this, 3));
        level3Btn.setOnClickListener(new BucketClickListener2(this, 4));
        autoSleepBtn.setOnClickListener(new BucketClickListener2(this, 5));
        standbyBtn.setOnClickListener(new BucketClickListener2(this, 6));
        ImageButton timeBtn = findViewById(R.id.timeBtn);
        timeBtn.setOnClickListener(new BucketClickListener2(this, 7));
        View humidityBtn = findViewById(R.id.humidityBtn);
        humidityBtn.setOnClickListener(new BucketClickListener2(this, 8));

        // 设置状态回调并请求一次状态
        try {
            // When no handler is available, no callback is installed and no status query is sent;
            // only an error is logged.
            com.pelverex.ai.service.HumidifierGattHandler humidifierDeviceManagerSet = App.getInstance().getHumidifierDeviceManager();
            if (humidifierDeviceManagerSet != null) {
                // The callback is set before requestStatus, so the reply to the query already has
                // somewhere to go.
                humidifierDeviceManagerSet.listener = new DeviceEventDispatcher(this, 7);
                statusListener = humidifierDeviceManagerSet.listener;
                // 进入页面时刷新一次设备状态
                Log.d("BucketActivity", "状态回调设置成功");
                humidifierDeviceManagerSet.requestStatus();
                Log.d("BucketActivity", "已发送设备状态查询请求");
            } else {
                Log.e("BucketActivity", "加湿器设备管理器为空，无法设置状态回调");
            }
        } catch (Exception e) {
            // Any setup exception is caught here, so the screen still opens without status
            // updates.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("设置状态回调时出错: "), "BucketActivity");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes a timeout that is still posted, so it cannot run after the activity is
        // destroyed.
        cancelPendingTimeout();
        com.pelverex.ai.service.HumidifierGattHandler humidifierManager = App.getInstance().getHumidifierDeviceManager();
        if (humidifierManager != null && statusListener != null && humidifierManager.listener == statusListener) {
            humidifierManager.listener = null;
        }
        statusListener = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancelling on pause as well means a command sent just before leaving never times out in
        // the background.
        cancelPendingTimeout();

        // 移除蓝牙连接状态监听器
        if (bleListener != null) {
            BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
            if (bleManager != null) {
                bleManager.removeListener(bleListener);
            }
            // Cleared so that the null check in onResume creates and registers a fresh listener.
            bleListener = null;
        }

        App.getInstance().setCurrentActivity(null);
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration failed in onResume; the catch keeps onPause from crashing.
            unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {

        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);

        // Only broadcasts with this action reach stateReceiver.
        IntentFilter filter = new IntentFilter("com.pelverex.ai.ACTION_BUCKET_VOICE_CONTROL");
        try {
            // From TIRAMISU on, the export flag can be passed, and RECEIVER_NOT_EXPORTED stops
            // broadcasts from other apps reaching the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, filter);
            }
        } catch (Exception ignored) {
            // 注册失败时忽略，避免崩溃
        }

        // 添加蓝牙连接状态监听器
        if (bleListener == null) {
            BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
            if (bleManager != null) {
                bleManager.addListener(bleListener = new BluetoothEventListener(this, 0));
            }
        }
    }

    /**
     * 取消当前挂起的超时任务。
     */
    public final void cancelPendingTimeout() {
        // Calling this again does nothing, because the field is already null.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * 生成当前设备状态的描述文本。
     */
    public final String buildStatusText() {
        // The helpers receive the label and value pieces in a fixed order: power, gear, UV, then
        // humidity followed by "%".
        StringBuilder builder = MessageCodeMapper.builderOf(
                TextTruncator.appendAndBuild(new StringBuilder("电源: "), powerOn ? "开" : "关", "\n"), "档位: ");
        StringBuilder builder1 = MessageCodeMapper.builderOf(TextTruncator.appendAndBuild(
                MessageCodeMapper.builderOf(TextTruncator.appendIntAndBuild(gear, "\n", builder), "UV灯: "),
                uvOn ? "开" : "关", "\n"), "湿度: ");
        String text = TextTruncator.appendIntAndBuild(humidity, "%", builder1);
        // A timer line is appended only for a positive value, so 0 or a negative value leaves the
        // text ending at the humidity piece.
        if (timerHours > 0) {
            StringBuilder builder2 = MessageCodeMapper.builderOf(text, "\n定时: ");
            text = TextTruncator.appendIntAndBuild(timerHours, "h", builder2);
        }
        return text;
    }

    /**
     * 发送控制指令，并启动等待设备响应的超时任务。
     *
     * @param command 指令码。
     * @param param   指令参数。
     */
    public final void sendCommand(int command, byte[] param) {
        try {
            // Without a handler, the user sees the not-connected dialog when BLE is down, or a
            // wait toast when it is up. Both paths return before anything is written or a timeout
            // is armed.
            com.pelverex.ai.service.HumidifierGattHandler humidifierManager = App.getInstance().getHumidifierDeviceManager();
            if (humidifierManager == null) {
                if (!AppUtils.isBleConnected()) {
                    AppUtils.showNotConnectedDialog(BucketActivity.this, "茶水桶");
                } else {
                    Toast.makeText(BucketActivity.this, "控制通道尚未连接，请稍候...", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // A handler can exist while BLE is down, so connectivity is checked again before
            // writing.
            if (!AppUtils.isBleConnected()) {
                AppUtils.showNotConnectedDialog(BucketActivity.this, "茶水桶");
                return;
            }

            // 将桶设备命令映射到加湿器驱动支持的命令
            switch (MessageCodeMapper.ordinalOf(command)) {
                case 0:
                    humidifierManager.writeCommand((byte)0x0A, new byte[]{0x00});
                    break;
                case 1:
                    humidifierManager.writeCommand((byte)0x09, new byte[]{0x00});
                    break;
                case 2:
                    humidifierManager.writeCommand((byte)0x07, new byte[]{0x00});
                    break;
                case 3:
                    humidifierManager.writeCommand((byte)0x08, new byte[]{0x00});
                    break;
                case 4:
                    humidifierManager.writeCommand((byte)0x04, new byte[]{0x00});
                    break;
                case 5:
                    humidifierManager.writeCommand((byte)0x05, new byte[]{0x00});
                    break;
                case 6:
                    humidifierManager.writeCommand((byte)0x06, new byte[]{0x00});
                    break;
                case 7:
                    // Only param[0] is used, and the accepted range 0 to 12 matches the dialog
                    // picker. For example, {5} writes 0x0B with {5}. A null or empty param writes
                    // nothing, and because Java bytes are signed, values above 127 arrive negative
                    // and are rejected.
                    if (param != null && param.length > 0) {
                        byte hour = param[0];
                        if (hour >= 0 && hour <= 12) {
                            humidifierManager.writeCommand((byte)0x0B, new byte[]{hour});
                        } else {
                            Log.e("HumidifierDeviceManager", "定时时间超出范围: " + hour);
                        }
                    }
                    break;
                default:
                    break;
            }

            pendingCommand = command;
            pendingParam = param;
            // Any earlier timeout is removed first, so only the latest command's 8-second window
            // is pending, and each new command restarts it.
            cancelPendingTimeout();
            timeoutTask = new BucketTask(this, 1);
            handler.postDelayed(timeoutTask, COMMAND_WAIT_TIMEOUT_MS);
        } catch (Exception e) {
            // An exception thrown before postDelayed leaves no timeout armed; the user gets a
            // retry dialog instead.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("命令发送失败: "), "BucketActivity");
            // 显示命令发送失败的对话框
            AppUtils.showConfirmDialog(
                    this,
                    "操作失败",
                    "请确认茶水桶已开机并靠近手机后重试。",
                    "知道了",
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * 显示定时设置对话框。
     */
    public final void showTimerDialog() {
        // The title depends on powerOn: a device that is on offers a shutdown timer, and one that
        // is off offers a start timer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_timer_setting, null);
        builder.setView(dialogView);

        String dialogTitle = powerOn ? "选择定时关机时间" : "选择定时开机时间";
        TextView titleTextView = dialogView.findViewById(R.id.tvTitle);
        NumberPicker numberPicker = dialogView.findViewById(R.id.numberPicker);
        Button cancelButton = dialogView.findViewById(R.id.btnCancel);
        Button confirmButton = dialogView.findViewById(R.id.btnConfirm);

        titleTextView.setText(dialogTitle);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(12);
        // The range is set before the value, and wrapping is turned off, so the wheel stops at 0
        // and 12 instead of rolling over.
        numberPicker.setValue(timerHours);
        numberPicker.setWrapSelectorWheel(false);

        // 设置数值格式化器
        numberPicker.setFormatter(new BucketNumberFormatter());

        // The dialog is created before the buttons are wired, because both listeners need a
        // reference to it.
        AlertDialog dialog = builder.create();

        cancelButton.setOnClickListener(new DialogDismissListener2(dialog, 0));

        confirmButton.setOnClickListener(new SaveClickListener(0, this, numberPicker, dialog));

        dialog.show();

        // 设置对话框背景透明，这样可以看到圆角
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }


    /**
     * 保存当前档位。
     */
    public final void saveGear() {
        // All three save methods write to the same preferences file under separate keys. apply()
        // commits in memory at once and writes to disk in the background.
        getSharedPreferences("bucket_voice_state", MODE_PRIVATE)
                .edit()
                .putInt("bucket_gear", gear)
                .apply();

    }


    /**
     * 保存电源状态。
     */
    public final void savePowerState() {
        getSharedPreferences("bucket_voice_state", MODE_PRIVATE)
                .edit()
                .putBoolean("bucket_power_on", powerOn)
                .apply();
    }

    /**
     * 保存 UV 状态。
     */
    public final void saveUvState() {
        getSharedPreferences("bucket_voice_state", MODE_PRIVATE)
                .edit()
                .putBoolean("bucket_uv_on", uvOn)
                .apply();
    }


    /**
     * Posts BucketTask mode 0 to the UI thread, so it can be called from any thread, such as a BLE
     * callback.
     */
    public final void refreshUi() {
        runOnUiThread(new BucketTask(this, 0));
    }


    public final void setStatusText(String text) {
        if (statusView == null) {
            return;
        }
        // Posts the update to the UI thread, so callers on other threads can use this method.
        runOnUiThread(new TaskRunnable2(this, 16, text));
    }


}
