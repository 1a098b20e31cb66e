/*
 * Receives real-time measurement values: the data type and a map with code, data and dataType.
 */
package listener;

import java.util.HashMap;

public interface RealDataListener {
    void onRealDataResponse(int dataType, HashMap map);
}
