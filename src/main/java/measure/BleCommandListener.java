/*
 * Listener of an ECG measurement: the computed samples and status of each frame, plus the
 * measurement's start, state, stop and record transfer progress (those four default to no-ops).
 */
package measure;

public interface BleCommandListener {
    /** 心电数据 */
    void onEcgData(int seq, float[] ecg);

    /** 非心电数据: 状态, 导联, 步数, 心率, 温度 */
    void onNoEcgData(int seq, int battery, int leadOff, int heartRate, int temperature);

    default void onStartMeasure(long timestamp) {
    }

    default void onMeasureState(int state) {
    }

    default void onStopMeasure() {
    }

    /** 记录同步进度 */
    default void onReceiving(int method, String percent, String detail, int total, int received) {
    }
}
