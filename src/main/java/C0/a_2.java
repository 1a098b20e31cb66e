/*
 * Project add-device callback of the device-manager SDK: the result of adding one device.
 */
package C0;

public interface a_2 {
    void onCallBack(B0.a_2 device, b_2 code);
}
