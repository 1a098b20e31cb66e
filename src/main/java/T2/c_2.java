/*
 * Listener for real-time ECG data of a connected device.
 */
package T2;

import java.util.HashMap;

public interface c_2 {

    void onRealECGResponse(int state, HashMap data);
}
