/*
 * Two self-rescheduling tasks for BleAudioFragment, chosen by type. Type 0 runs on mainHandler. It
 * copies the player's state into the fragment's isPlaying and isPaused flags and its position
 * fields, updates the adapter for the current file, and reposts itself every 150 ms while playback
 * is active or paused. Any other type runs on decodeHandler as a startup watchdog. While decoding,
 * if no first BLE audio packet has arrived, it resends the start command up to three times, 1200
 * ms apart, and then stops decoding with an error.
 */
package app.audio.ui;

import android.util.Log;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AudioFileInfo;

import java.util.ArrayList;

/**
 * 播放进度同步与BLE音频首包重试任务
 */
public final class AudioSyncRunnable implements Runnable {
    public final BleAudioFragment fragment;

    @Override

    public final void run() {
        switch (type) {
            case 0:
                BleAudioFragment fragmentInstance = this.fragment;
                // A null player or a null currentFilePath ends the loop without reposting.
                // Clearing currentFilePath is therefore enough to stop the sync.
                if (fragmentInstance.audioDecoderHolder != null && fragmentInstance.currentFilePath != null) {
                    // mediaPlaying is read once per tick, so the flags, the log and the repost
                    // decision all agree.
                    boolean mediaPlaying = fragmentInstance.audioDecoderHolder.mediaPlaying;
                    if (mediaPlaying) {
                        fragmentInstance.isPlaying = true;
                        fragmentInstance.isPaused = false;
                    } else if (!fragmentInstance.isPaused) {
                        fragmentInstance.isPlaying = false;
                    }
                    int position = fragmentInstance.audioDecoderHolder.getPosition();
                    // A negative position is ignored, and the last known value is kept.
                    if (position >= 0) {
                        fragmentInstance.playbackPositionMs = position;
                    }
                    int duration = fragmentInstance.audioDecoderHolder.getDuration();
                    if (duration > 0) {
                        // decodedPositionMs receives the duration here, and the progress log uses
                        // it as the denominator. Only positive durations overwrite it.
                        fragmentInstance.decodedPositionMs = duration;
                    }
                    if (fragmentInstance.audioAdapter != null && fragmentInstance.currentFilePath != null) {
                        // A linear search by absolute path. The index stays -1 when the list is
                        // null or nothing matches.
                        int currentFileIndex = -1;
                        String str = fragmentInstance.currentFilePath;
                        ArrayList<AudioFileInfo> list = fragmentInstance.audioFiles;
                        if (list != null) {
                            int i = 0;
                            while (true) {
                                if (i >= list.size()) {
                                    break;
                                }
                                AudioFileInfo audioFileInfo = list.get(i);
                                if (audioFileInfo != null && audioFileInfo.file != null && str.equals(audioFileInfo.file.getAbsolutePath())) {
                                    currentFileIndex = i;
                                    break;
                                }
                                i++;
                            }
                        }
                        if (currentFileIndex >= 0) {
                            fragmentInstance.audioAdapter.notifyItemChanged(currentFileIndex);
                        } else {
                            fragmentInstance.audioAdapter.notifyDataSetChanged();
                        }
                    } else if (fragmentInstance.audioAdapter != null) {
                        fragmentInstance.audioAdapter.notifyDataSetChanged();
                    }
                    if (mediaPlaying) {
                        Integer playbackPositionMs = fragmentInstance.playbackPositionMs;
                        Integer decodedPositionMs = fragmentInstance.decodedPositionMs;
                        double progress = 0.0;
                        // The guard avoids dividing by zero. For example, 30000 ms of 120000 ms
                        // logs 25.0%.
                        if (fragmentInstance.decodedPositionMs > 0) {
                            // Multiplying by 100.0 promotes the int to double before the division,
                            // so large positions cannot overflow.
                            progress = fragmentInstance.playbackPositionMs * 100.0 / (double) fragmentInstance.decodedPositionMs;
                        }
                        Log.v("AudioProgress", String.format("进度同步: pos=%dms/%dms (%.1f%%)", playbackPositionMs, decodedPositionMs, progress));
                    }
                    // While playing, the task always reposts. When stopped, isPlaying has just
                    // been cleared unless the fragment is paused, so in effect the loop continues
                    // only while paused.
                    if (!mediaPlaying) {
                        if (fragmentInstance.isPaused || fragmentInstance.isPlaying) {
                            fragmentInstance.mainHandler.postDelayed(this, 150);
                        }
                    } else {
                        fragmentInstance.mainHandler.postDelayed(this, 150);
                    }
                }
                break;

            default:
                BleAudioFragment fragmentInstance1 = this.fragment;
                // Once decoding ends, a pending retry does nothing and does not repost, which ends
                // the watchdog.
                if (fragmentInstance1.isDecoding) {
                    // Either flag is taken as proof that the first packet arrived, and retries
                    // stop.
                    if (fragmentInstance1.hasStalled || fragmentInstance1.decodedFrames > 0) {
                        Log.i("BLEAudioFragment", "已收到BLE音频首包，取消启动重试");
                    } else if (fragmentInstance1.stallCount >= 3) {
                        Log.w("BLEAudioFragment", "BLE音频首包等待超时，已达到最大重试次数: " + 3);
                        fragmentInstance1.stopDecodingWithError("录音启动失败：没有收到眼镜音频，请确认眼镜已连接后重试");
                    } else {
                        fragmentInstance1.stallCount++;
                        Log.w("BLEAudioFragment", "未收到BLE音频首包，重试发送启动命令，第" + fragmentInstance1.stallCount + "次");
                        MainActivity activity = App.getInstance().getMainActivity();
                        if (activity != null) {
                            // The activity restarts decoding only if it exists, but command 1 is
                            // always sent to the device.
                            activity.startAudioDecoding();
                        }
                        fragmentInstance1.sendAudioCommand(1);
                        // The retry is posted on decodeHandler, not mainHandler, unlike type 0.
                        fragmentInstance1.decodeHandler.postDelayed(this, 1200);
                    }
                }
                break;
        }
    }
    public final int type;
    public AudioSyncRunnable(BleAudioFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }
}
