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
     * key is launched; otherwise the result is parked in pendingResults under the key.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        ResultCallbackEntry info = keyToCallback.get(key);
        if (info != null && info.callback != null && launchedKeys.contains(key)) {
            info.callback.onActivityResult(new ActivityResult(resultCode, data));
            launchedKeys.remove(key);
        } else {
            parsedPendingResults.remove(key);
            pendingResults.putParcelable(key, new ActivityResult(resultCode, data));
        }
        return true;
    }
}
