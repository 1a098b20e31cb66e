/*
 * Answer of a device command: a result code (1 done, 0 or -1 failed or timed out), a value and
 * the decoded fields, if any.
 */
package listener;

import java.util.HashMap;

public interface ResponseListener {
    void onDataResponse(int code, float value, HashMap data);
}
