/*
 * Activity-result book-keeping of an activity: delivers a raw result code and data to the key of
 * a request code.
 */
package androidx.activity;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ResultCallbackEntry;
import androidx.activity.result.ResultRegistryState;

public class ResultRegistry extends ResultRegistryState {
    /**
     * Returns false when the request code has no key. The callback gets the result only while its
     * key is launched; otherwise the result is parked in g under the key.
     */
    public final boolean a(int requestCode, int resultCode, Intent data) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        ResultCallbackEntry info = e.get(key);
        if (info != null && info.callback != null && d.contains(key)) {
            info.callback.onActivityResult(new ActivityResult(resultCode, data));
            d.remove(key);
        } else {
            f.remove(key);
            g.putParcelable(key, new ActivityResult(resultCode, data));
        }
        return true;
    }
}
