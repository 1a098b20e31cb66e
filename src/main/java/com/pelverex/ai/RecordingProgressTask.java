/*
 * A Runnable whose mode selects one of two UI updates. Mode 0 turns a received chunk of a
 * recording download into a percentage and a speed label and passes them to
 * updateDownloadProgress. Any other mode passes the text, the payload string and the number to
 * App's global chat display. Target and payload are cast according to mode.
 */
package com.pelverex.ai;

import app.dispatch.TaskDispatcher;
import com.pelverex.ai.service.App;

import java.io.Serializable;
import java.util.Locale;

public final class RecordingProgressTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String text;
    public final Serializable payload;
    public final long speed;

    public RecordingProgressTask(Object obj, String message, Serializable stream, long speed, int mode) {
        this.mode = mode;
        this.target = obj;
        this.text = message;
        this.payload = stream;
        this.speed = speed;
    }

    @Override
    public final void run() {
        long speed = this.speed;
        Serializable payload = this.payload;
        String text = this.text;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                RecorderCallback callback = (RecorderCallback) target;
                int i = 100;
                RecorderActivity recorder = callback.activity;
                String fileName = RecorderActivity.stripAudioExtension(text);
                String speedText = "";
                // The first chunk with a name sets the download's name, and later chunks keep that
                // name even if their text differs.
                if (recorder.downloadingName.isEmpty() && !fileName.isEmpty()) {
                    recorder.downloadingName = fileName;
                }

                if (!recorder.downloadingName.isEmpty()) {
                    // In mode 0 the payload is the chunk's bytes, and its length is added to the
                    // running total.
                    recorder.downloadTotal += ((byte[]) payload).length;
                    if (recorder.downloadStartOffset > 0L) {
                        // When downloadStartOffset is positive it serves as the divisor, and the
                        // result is capped at 99, e.g. 500 of 1000 bytes gives 50.
                        i = Math.max(0, Math.min(i - 1, (int) (recorder.downloadTotal * (long) i / recorder.downloadStartOffset)));
                    } else {
                        // 总大小未知时按已收到的次数估算进度
                        ItemStat stat = recorder.downloadStates.get(recorder.downloadingName);
                        int count = 0;
                        if (stat != null) {
                            count = stat.count;
                        }

                        // Otherwise the percentage is the stored count plus one, capped at 95,
                        // e.g. a count of 3 gives 4.
                        i = Math.min(i - 5, count + 1);
                    }

                    // Speed is in bytes per second: 2097152 shows "2.0 MB/s", 1536 shows "1.5
                    // KB/s", and 0 or less shows nothing.
                    if (speed <= 0L) {
                        speedText = "";
                    } else if (speed >= 1048576L) {
                        speedText = String.format(Locale.US, "%.1f MB/s", (double) speed / 1048576.0D);
                    } else if (speed >= 1024L) {
                        speedText = String.format(Locale.US, "%.1f KB/s", (double) speed / 1024.0D);
                    } else {
                        speedText = speed + " B/s";
                    }

                    recorder.updateDownloadProgress(i, recorder.downloadingName, speedText);
                }

                return;
            default:
                // This mode expects a TaskDispatcher whose target is the App, and a String
                // payload.
                App.callShowGlobalChatMessage((App) ((TaskDispatcher) target).target, text, ((String) payload), speed);
        }
    }
}
