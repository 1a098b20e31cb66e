/*
 * Book-keeping of activity results by request code: a maps request codes to keys, d holds the
 * keys launched and awaiting a result, e the callback of each key, f the delivered results no
 * callback took yet, g the raw results parked for a later registration.
 */
package androidx.activity.result;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ResultRegistryState {
    public final HashMap<Integer, String> a = new HashMap<>();
    public final ArrayList<String> d = new ArrayList<>();
    public final HashMap<String, ResultCallbackEntry> e = new HashMap<>();
    public final HashMap<String, Object> f = new HashMap<>();
    public final Bundle g = new Bundle();
}
