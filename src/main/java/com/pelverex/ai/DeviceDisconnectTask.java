/*
 * Handles DeviceActivity's reaction to connection events coming from DeviceConnectCallback,
 * reached through holder.activity. A disconnect is ignored while bleRestorePending is set; otherwise
 * an ongoing connect attempt is abandoned and the device list is refreshed. A failed connect
 * clears the connecting state and its timeout, then offers a dialog whose reconnect button runs a
 * new task of kind TASK_RETRY_CONNECT.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.util.AppUtils;

/**
 * DeviceActivity 的连接状态任务：
 * 设备断开时更新连接状态并刷新列表，连接失败时弹出"重新连接"对话框，以及对话框中的重新连接。
 */
public final class DeviceDisconnectTask implements Runnable {
    static final int TASK_DISCONNECTED = 0;
    static final int TASK_CONNECT_FAILED = 1;
    static final int TASK_RETRY_CONNECT = 2;
    public final int kind;
    public final DeviceConnectCallback holder;
    public DeviceDisconnectTask(DeviceConnectCallback holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case TASK_DISCONNECTED: {
                final DeviceActivity act = (DeviceActivity) holder.activity;
                // While bleRestorePending is set, the disconnect comes from the screen's own
                // pairing step, so it must not clear the connecting state or refresh the list.
                if(act.bleRestorePending){Log.d("DeviceActivity","2b: 配对期间主动断开 BLE，忽略 onDisconnected");}
                else{
                    // The toast appears only when a connect attempt was in progress; a disconnect
                    // at any other time only refreshes the list.
                    if(act.connecting){
                        act.connecting=false;
                        act.dismissWaitingDialog();
                        act.targetDevice=null;
                        Toast.makeText(act,"连接已断开",Toast.LENGTH_SHORT).show();
                    }
                    act.refreshDeviceList();
                }
                break;
            }
            case TASK_CONNECT_FAILED: {
                // Cancelling the timeout here stops it from reporting a second failure for the
                // same attempt.
                final DeviceActivity act = (DeviceActivity) holder.activity; act.connecting=false; act.dismissWaitingDialog(); act.cancelTimeout();
                act.targetDevice=null;
                // 连接失败：弹出"重新连接 / 取消"对话框
                AppUtils.showConfirmDialog(act,"设备连接失败","请确认设备已开机并靠近手机，然后重新连接。","重新连接",new DeviceDisconnectTask(holder,TASK_RETRY_CONNECT),"取消",null);
                break;
            }
            // Any kind other than 0 and 1 reconnects, which is what the dialog's retry task relies
            // on.
            default:
                ((DeviceActivity) holder.activity).connectDevice(holder.device, holder.deviceKind); break;
        }
    }
}
