/*
 * Book-keeping of activity results by request code: rcToKey maps request codes to keys,
 * launchedKeys holds the keys launched and awaiting a result, keyToCallback the callback of each
 * key, parsedPendingResults the delivered results no callback took yet, pendingResults the raw
 * results parked for a later registration.
 */
package androidx.activity.result;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ResultRegistryState {
    public final HashMap<Integer, String> rcToKey = new HashMap<>();
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final HashMap<String, ResultCallbackEntry> keyToCallback = new HashMap<>();
    public final HashMap<String, Object> parsedPendingResults = new HashMap<>();
    public final Bundle pendingResults = new Bundle();
}
