/*
 * Result side of a short (static) ECG measurement: receives what the StaticEcgObserver computes
 * and hands it to listener on handler's thread; the finished record goes to callback.
 */
package measure;

import android.os.Handler;

import ecg.StaticEcgObserver;

public class BleResultHandler implements BleCommandListener {
    /** 静态测量时长(秒) */
    public static int duration;

    public BleCommandListener listener;
    public DecodeListener callback;
    public Handler handler;
    public StaticEcgObserver staticObserver;

    @Override
    public void onEcgData(int seq, float[] ecg) {
        handler.post(() -> listener.onEcgData(seq, ecg));
    }

    @Override
    public void onNoEcgData(int seq, int battery, int leadOff, int heartRate, int temperature) {
        handler.post(() -> listener.onNoEcgData(seq, battery, leadOff, heartRate, temperature));
    }

    @Override
    public void onStartMeasure(long timestamp) {
        handler.post(() -> listener.onStartMeasure(timestamp));
    }

    @Override
    public void onStopMeasure() {
        handler.post(() -> listener.onStopMeasure());
    }
}
