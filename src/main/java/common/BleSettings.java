/*
 * Process-wide settings of the BLE device manager: its mode, the application context, the
 * registered device profiles by id and the service UUIDs to scan for.
 */
package common;

import java.util.HashMap;
import java.util.List;

public final class BleSettings {
    public static BleSettings instance;

    public final int kind;
    public int mode;
    public Object context;
    public final HashMap<Object, Object> profiles = new HashMap<>();
    public List serviceUuids;

    public BleSettings(int kind) {
        this.kind = kind;
    }

    public static synchronized BleSettings getInstance() {
        if (instance == null) {
            instance = new BleSettings(0);
        }
        return instance;
    }
}
