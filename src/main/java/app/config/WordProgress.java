/*
 * ECG gain: the device reports it in its 0x23 frames (BleDataDispatcher stores it in progress);
 * each scaler reads the current value through gain. Samples are scaled by 100 / gain.
 */
package app.config;

public class WordProgress {
    /** 设备上报的增益, 上报前按 200 计 */
    public static short progress = 200;

    public float getGain() {
        return progress;
    }
}
