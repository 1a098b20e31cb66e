/*
 * Handles MediaScannerConnection scan-completion callbacks. Every mode logs the scanned path and
 * the resulting content Uri. When the scan returned a Uri, it re-broadcasts
 * MEDIA_SCANNER_SCAN_FILE for that Uri. Mode 0, the mode GallerySaveTask passes, also runs
 * TaskDispatcher code 21 on the UI thread.
 */
package app.audio.ui;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.pelverex.ai.service.TaskDispatcher;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final int mode;
    public final FileFragment fragment;

    public MediaScanListener(FileFragment fileFragment, int mode) {
        this.mode = mode;
        this.fragment = fileFragment;
    }

    @Override
    public final void onScanCompleted(String scannedPath, Uri scanUri) {
        switch (this.mode) {
            case 0: {
                Log.d("FileFragment", "媒体库扫描完成: " + scannedPath + " -> " + scanUri);
                FileFragment fileFragment = this.fragment;
                // Mode 0 checks getActivity() before each use, so a fragment that detached after
                // the save skips the broadcast and the UI task instead of failing.
                if (scanUri != null && fileFragment.getActivity() != null) {
                    Intent broadcastIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scanUri);
                    fileFragment.getActivity().sendBroadcast(broadcastIntent);
                }
                if (fileFragment.getActivity() != null) {
                    fileFragment.getActivity().runOnUiThread(new TaskDispatcher(this, 21));
                }
                break;
            }
            case 1: {
                Log.d("FileFragment", "媒体库扫描完成: " + scannedPath + " -> " + scanUri);
                // Modes 1 and the default behave the same: they log and broadcast, and they skip
                // the broadcast when getActivity() returns null.
                if (scanUri != null && this.fragment.getActivity() != null) {
                    FileFragment fileFragment = this.fragment;
                    Intent broadcastIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scanUri);
                    fileFragment.getActivity().sendBroadcast(broadcastIntent);
                }
                break;
            }
            default: {
                Log.d("FileFragment", "媒体库扫描完成: " + scannedPath + " -> " + scanUri);
                if (scanUri != null && this.fragment.getActivity() != null) {
                    FileFragment fileFragment = this.fragment;
                    Intent broadcastIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scanUri);
                    fileFragment.getActivity().sendBroadcast(broadcastIntent);
                }
                break;
            }
        }
    }
}
