/*
 * Asks the BLE device for its count of unimported album items, but only while the album screen is
 * not importing and BLE is ready. Both mode values run the same check.
 */
package com.pelverex.ai;

public final class AlbumCleanupTask implements Runnable {
    public final int mode;
    public final AlbumActivity activity;

    public AlbumCleanupTask(AlbumActivity albumActivity, int mode) {
        this.mode = mode;
        this.activity = albumActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A query is skipped, not retried, while an import runs or BLE is not ready.
                if (!this.activity.importing && AlbumActivity.isBleReady()) {
                    com.pelverex.ai.service.BleCommandSender.queryUnimportedCount();
                }
                return;
            default:
                if (!this.activity.importing && AlbumActivity.isBleReady()) {
                    com.pelverex.ai.service.BleCommandSender.queryUnimportedCount();
                }
                return;
        }
    }
}
