/*
 * Listener for real-time measurement data of a connected device.
 */
package T2;

import java.util.HashMap;

public interface b_2 {

    void onRealDataResponse(int state, HashMap data);
}
