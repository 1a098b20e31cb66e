/*
 * Packet counts of the ECG record being synced, kept in SyncPrefs; (0, 0) means no record pending.
 * cacheDir is where the received parts are written.
 */
package sync;

import java.io.File;

public final class SyncMetrics {
    public static File cacheDir;

    /** 保存非心电与心电数据包数量 */
    public static void record(int noEcgLength, int ecgLength) {
        SyncPrefs.prefs.edit()
                .putInt("NoEcgLength", noEcgLength)
                .putInt("EcgLength", ecgLength)
                .apply();
    }
}
