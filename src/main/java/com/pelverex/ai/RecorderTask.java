/*
 * Runs one of several jobs for a RecorderActivity, chosen by the action code, with one string
 * whose meaning depends on the action. Action 0 rewrites the live recording row with a new
 * duration. Action 1 reads an audio file's length, stores it in the activity cache, the adapter
 * item and SharedPreferences, then posts action 2 to the UI thread. Action 2 refreshes that row
 * and opens the result if the file was pending. Action 3 reports a stopped recording, and any
 * other action reports a download failure.
 */
package com.pelverex.ai;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.Toast;

import app.adapter.RecorderFileAdapter;
import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.RecorderFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class RecorderTask implements Runnable {
    public final int action;
    public final RecorderActivity activity;
    /**
     * Holds a duration text for action 0, a file name for actions 1 to 3, and an error message for
     * any other action. A null or empty value is replaced only in the failure branch.
     */
    public final String fileName;

    public RecorderTask(RecorderActivity recorderActivity, String text, int action) {
        this.action = action;
        activity = recorderActivity;
        fileName = text;
    }

    @Override
    public final void run() {
        switch (action){
            case 0:
                RecorderActivity recorder = activity;
                String duration = fileName;
                // Linear search for the first display entry containing the recording marker
                // string. For example, a list of three plain file names ends with index 3 and
                // found set to -1.
                int index = 0;
                int found;
                do {
                    ArrayList list = recorder.displayList;
                    if (index >= list.size()) {
                        found = -1;
                        break;
                    }
                    if (((String) list.get(index)).contains("\ud83d\udd34 \u6b63\u5728\u5f55\u97f3")) {
                        found = index;
                        break;
                    }
                    index++;
                } while (true);
                if (found >= 0) {
                    ArrayList list = recorder.displayList;
                    // The new row keeps the marker at its start, padded and followed by the
                    // duration, so the next update finds the same row again.
                    list.set(found, "\ud83d\udd34 \u6b63\u5728\u5f55\u97f3          ".concat(duration));
                    // The whole display list is rebuilt into items rather than patched, so
                    // replaceItems always receives a complete list.
                    ArrayList items = recorder.buildDisplayItems(list);
                    recorder.fileListAdapter.replaceItems(items);
                    Log.d("RecorderActivity", "已更新录音时长: ".concat(duration));
                    return;
                } else {
                    Log.w("RecorderActivity", "\u672a\u627e\u5230\u5f55\u97f3\u72b6\u6001\u6761\u76ee\uff0c\u65e0\u6cd5\u66f4\u65b0\u5f55\u97f3\u65f6\u957f");
                    return;
                }
            case 1:
                int baseValue = RecorderActivity.BASE_VALUE;
                // Only the first file the filter accepts is used. Files shorter than 1024 bytes
                // are skipped and get no duration.
                File[] files = activity.getRecordDir().listFiles(new RecorderFileFilter(fileName, 0));
                if (files == null || files.length == 0)
                    return;
                File file = files[0];
                if (!file.exists() || file.length() < 1024L)
                    return;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String durationMs;
                    try {
                        retriever.setDataSource(file.getAbsolutePath());
                        durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } finally {
                        retriever.release();
                    }
                    if (durationMs == null)
                        return;
                    // The duration metadata is in milliseconds and integer division drops the
                    // rest. For example, "125400" gives 125 seconds, formatted as "2:05".
                    // Locale.US keeps the digits ASCII.
                    long seconds = Long.parseLong(durationMs) / 1000L;
                    String fmtDuration = String.format(Locale.US, "%d:%02d", new Object[]{Long.valueOf(seconds / 60L), Long.valueOf(seconds % 60L)});
                    activity.durationCache.put(fileName, fmtDuration);
                    RecorderFileAdapter adapter = activity.fileListAdapter;
                    // indexByName maps a file name to its adapter position. The size check skips a
                    // position that lies past the end of the current items.
                    Integer position = (Integer) adapter.indexByName.get(fileName);
                    if (position != null && position < adapter.items.size()) {
                        Object item = adapter.items.get(position);
                        if (item instanceof RecorderFileItem)
                            ((RecorderFileItem) item).duration = fmtDuration;
                    }
                    // Storing the value under "mp3_durations", keyed by file name, keeps it across
                    // restarts. apply() writes it asynchronously.
                    activity.getSharedPreferences("mp3_durations", Context.MODE_PRIVATE).edit().putString(fileName, fmtDuration).apply();
                    // The row refresh is posted to the UI thread as a new task with action 2
                    // instead of being done here.
                    activity.runOnUiThread(new RecorderTask(activity, fileName, 2));
                    return;
                } catch (Exception e) {
                    f_2.t(e, new StringBuilder("\u8bfb\u53d6MP3\u65f6\u957f\u5931\u8d25: "), "RecorderActivity");
                    return;
                }
            case 2:
                RecorderFileAdapter fileAdapter = activity.fileListAdapter;
                Integer changedPosition = (Integer) fileAdapter.indexByName.get(fileName);
                if (changedPosition != null)
                    fileAdapter.notifyItemChanged(changedPosition);
                // remove returns true only when the name was waiting, so the result opens at most
                // once per pending file, right after its duration is known.
                if (activity.pendingFiles.remove(fileName)) {
                    activity.selectedFilePath = fileName;
                    activity.openResult();
                }
                return;
            case 3:
                baseValue = RecorderActivity.BASE_VALUE;
                activity.onRecordingStopped(fileName);
                return;
            default:
                baseValue = RecorderActivity.BASE_VALUE;
                activity.cancelDownload();
                // A null or empty message is replaced by a fixed no-response text, so the status
                // line and the toast never show the prefix alone.
                String s2 = "下载失败：".concat((fileName == null || fileName.isEmpty()) ? "设备无响应" : fileName);
                activity.setStatus(-769226, s2);
                Toast.makeText(activity, s2, Toast.LENGTH_SHORT).show();
                return;
        }

    }
}
