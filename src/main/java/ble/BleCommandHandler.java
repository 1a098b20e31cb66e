/*
 * Command side of one Hlw ECG device session (made by DecodeHlw for the device serial deviceSn):
 * command frames to write and the finished record are handed to the decoder on the main thread
 * (MessageTask kinds 9 and 10), and the measurement events go to the decoder as BleCommandListener.
 * observer receives the live ECG frames and syncHandler the record history while one is running.
 * mode is the recording mode of the next session (5 = a day or longer, 6 = shorter, 2 = live).
 */
package ble;

import android.os.Handler;
import android.os.Looper;

import app.dispatch2.MessageTask;
import app.protocol.EcgBean;
import ecg.DynamicEcgObserver;
import ecg.EcgSyncHandler;
import measure.BleCommandListener;
import measure.DecodeListener;

public class BleCommandHandler implements BleCommandListener {
    public static int mode = 2;

    public Handler handler;
    public boolean active;
    public int state;
    public String deviceSn;
    /** 创建者（DecodeHlw），未单独设置 callback / listener 时由它接收 */
    public Object owner;
    public DecodeListener callback;
    public BleCommandListener listener;
    public DynamicEcgObserver observer;
    public EcgSyncHandler syncHandler;

    private void resolveReceivers() {
        if (callback == null && owner instanceof DecodeListener) {
            callback = (DecodeListener) owner;
        }
        if (listener == null && owner instanceof BleCommandListener) {
            listener = (BleCommandListener) owner;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /** 要写给设备的指令帧 */
    public void send(byte[] data) {
        if (!active || data == null) {
            return;
        }
        resolveReceivers();
        handler.post(new MessageTask(this, 9, data));
    }

    /** 记录同步结束；ecgBean 为 null 表示没有新记录 */
    public void onDone(EcgBean ecgBean) {
        resolveReceivers();
        if (callback != null) {
            handler.post(new MessageTask(this, 10, ecgBean));
        }
    }

    // 测量事件转给 listener（未设置时为 owner）
    @Override
    public void onEcgData(int seq, float[] ecg) {
        resolveReceivers();
        if (listener != null) listener.onEcgData(seq, ecg);
    }

    @Override
    public void onNoEcgData(int seq, int battery, int leadOff, int heartRate, int temperature) {
        resolveReceivers();
        if (listener != null) listener.onNoEcgData(seq, battery, leadOff, heartRate, temperature);
    }

    @Override
    public void onStartMeasure(long timestamp) {
        resolveReceivers();
        if (listener != null) listener.onStartMeasure(timestamp);
    }

    @Override
    public void onStopMeasure() {
        resolveReceivers();
        if (listener != null) listener.onStopMeasure();
    }
}
