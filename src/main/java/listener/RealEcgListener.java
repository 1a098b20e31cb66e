/*
 * Receives real-time ECG values: the data type and a map with code, data and dataType.
 */
package listener;

import java.util.HashMap;

public interface RealEcgListener {
    void onRealECGResponse(int dataType, HashMap map);
}
