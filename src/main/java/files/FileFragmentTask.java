/*
 * Deferred work on a FileFragment. Kind 1 is the BLE import recovery timeout that MainActivity
 * posts when the link drops mid-import: if the import is still marked interrupted when it runs,
 * the import is ended as failed instead of waiting any longer.
 */
package files;

import android.util.Log;

import app.audio.ui.FileFragment;

public final class FileFragmentTask implements Runnable {
    public final FileFragment fragment;
    public final int kind;

    public FileFragmentTask(FileFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        FileFragment fragment = this.fragment;
        switch (kind) {
            case 1:
                // 30秒内未恢复：按超时处理，结束本次导入
                if (!fragment.importInterrupted) {
                    return;
                }
                Log.w("FileFragment", "蓝牙断开后30秒内未恢复，结束导入");
                fragment.importInterrupted = false;
                fragment.appendLog("session_recovery_timeout handle=" + (fragment.fileHandle & 0xff)
                        + ", index=" + (fragment.currentIndex + 1) + "/" + Math.max(1, fragment.totalCount));
                fragment.setTransferPaused(false);
                fragment.resetCurrentTransfer();
                fragment.refreshImportState();
                fragment.showToast("蓝牙未恢复，导入已中断，请重试");
                return;
            default:
                return;
        }
    }
}
