/*
 * Project remove-device callback of the device-manager SDK: the result of removing one device.
 */
package C0;

public interface l_2 {
    void onCallBack(B0.a_2 device, m_2 code);
}
