/*
 * The BLE protocol a handler speaks to its devices.
 */
package cn.galvilio.icbleprotocol;

public class ICBleProtocol {
    private static ICBleProtocol instance;

    /** The shared protocol instance. */
    public static synchronized ICBleProtocol b() {
        if (instance == null) {
            instance = new ICBleProtocol();
        }
        return instance;
    }
}
