/*
 * Preferences of the ECG record sync: the packet counts of the record being received (NoEcgLength,
 * EcgLength), so an interrupted sync can resume. Created once with the app context.
 */
package sync;

import android.content.Context;
import android.content.SharedPreferences;

public final class SyncPrefs {
    public static SyncPrefs instance;
    public static SharedPreferences prefs;

    public SyncPrefs(Context context) {
        prefs = context.getSharedPreferences("ecg_sync", Context.MODE_PRIVATE);
    }
}
