/*
 * Contract for sending raw bytes and for reporting measurement progress as a value out of
 * maxValue.
 */
package device.breathalyzer;

public interface Transport {
    void send(byte[] someData);
    void OnMeasureProgress(int value, int maxValue, Object data);
}
