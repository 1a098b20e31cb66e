/*
 * Plays a local audio file through a MediaPlayer, or, for .wav files, reads the 44-byte header and
 * streams 16-bit PCM to an AudioTrack on a background thread. playFile picks the path. pause,
 * release and finishPlayback tear down whichever path is active. Results reach the listener only
 * as tasks posted to the main-thread handler. In WAV mode the position is kept by hand:
 * accumulatedMs holds closed segments, and segmentStartMs, when nonzero, marks the start of the
 * running segment on the elapsedRealtime clock. finishPlayback and releaseAudioTrack share the
 * instance lock, so a track is released only once.
 */
package com.pelverex.ai.service;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelverex.ai.DispatchRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.dispatch2.MessageTask;
import audio.WavHeader;

public final class AudioPlayer {
    public AudioTrack audioTrack;
    public Thread playbackThread;
    /**
     * Raised by pause and release and cleared by finishPlayback and by a new WAV start; volatile
     * because it is read and written across threads.
     */
    public volatile boolean paused = false;
    public ChannelManager listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    public volatile boolean mediaPlaying = false;
    public volatile boolean wavMode = false;
    /**
     * -1 means unknown or not in WAV mode; otherwise it is derived from the data size in playFile.
     */
    public int wavDurationMs = -1;
    /**
     * Zero means no timing segment is open, so every reader checks for a value above 0 before
     * using it.
     */
    public volatile long segmentStartMs = 0L;
    public volatile long accumulatedMs = 0L;

    public AudioPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 0));
        this.mediaPlayer.setOnErrorListener(new PlaybackErrorListener(this, 0));
    }

    /**
     * Ends a WAV playback. It closes the open timing segment, releases the track and resets the
     * flags, then posts an error, a PlayerCompletionTask with code 1 when stopped is true, or code
     * 0 otherwise. A non-null exception wins over stopped.
     */
    public final synchronized void finishPlayback(boolean stopped, Exception exception) {
        if (this.segmentStartMs > 0) {
            this.accumulatedMs += Math.max(0L, SystemClock.elapsedRealtime() - this.segmentStartMs);
            this.segmentStartMs = 0L;
        }
        // When stopped is true the position is pinned to the end, so getPosition reports exactly
        // wavDurationMs even if the clock sum fell short.
        if (stopped && this.wavDurationMs > 0) {
            this.accumulatedMs = this.wavDurationMs;
        }
        releaseAudioTrack();
        this.paused = false;
        this.mediaPlaying = false;
        this.playbackThread = null;
        if (exception != null) {
            Log.e("AudioPlayer", "WAV回退播放失败: " + exception.getMessage(), exception);
            notifyError("WAV流播放失败: " + exception.getMessage());
        } else if (stopped) {
            Log.i("AudioPlayer", "WAV回退播放完成");
            if (this.listener != null) {
                mainHandler.post(new PlayerCompletionTask(this, 1));
            }
        } else {
            Log.i("AudioPlayer", "WAV回退播放已停止");
            if (this.listener != null) {
                mainHandler.post(new PlayerCompletionTask(this, 0));
            }
        }
    }

    /**
     * In WAV mode it adds the closed segments to the running one and caps the sum at the duration.
     * For example, 3000 ms accumulated plus a segment started 1200 ms ago gives 4200, capped to
     * 4000 for a 4000 ms file. Otherwise it asks the MediaPlayer; -1 means there is no player or
     * it is in a wrong state.
     */
    public final int getPosition() {
        if (this.wavMode) {
            long elapsed = this.accumulatedMs;
            if (this.mediaPlaying && this.segmentStartMs > 0) {
                elapsed += Math.max(0L, SystemClock.elapsedRealtime() - this.segmentStartMs);
            }
            if (this.wavDurationMs > 0) {
                elapsed = Math.min(elapsed, this.wavDurationMs);
            }
            return (int) Math.max(0L, elapsed);
        }
        if (this.mediaPlayer != null) {
            try {
                return this.mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException ex) {
                Log.e("AudioPlayer", "获取播放位置时状态异常: " + ex.getMessage());
                return -1;
            }
        }
        return -1;
    }

    /**
     * In WAV mode it returns the computed duration, which may be -1; otherwise it returns the
     * MediaPlayer's value or -1 on a state error.
     */
    public final int getDuration() {
        if (this.wavMode) return this.wavDurationMs;
        if (this.mediaPlayer != null) {
            try {
                return this.mediaPlayer.getDuration();
            } catch (IllegalStateException ex) {
                Log.e("AudioPlayer", "获取时长时状态异常: " + ex.getMessage());
                return -1;
            }
        }
        return -1;
    }

    /**
     * Posting keeps the listener call on the main thread; with no listener the error is dropped.
     */
    public final void notifyError(String error) {
        if (this.listener != null) {
            mainHandler.post(new MessageTask(this, 20, error));
        }
    }

    /**
     * Returns true once playback has started. It refuses while mediaPlaying is set and for a
     * missing or null file. Names not ending in .wav (case-insensitive) go to MediaPlayer, and a
     * WAV file never falls back to MediaPlayer.
     */
    public final boolean playFile(File file) {
        if (this.mediaPlaying) {
            Log.w("AudioPlayer", "音频正在播放中，请先停止当前播放");
            return false;
        }
        if (file == null || !file.exists()) {
            String pathInfo = file == null ? "null" : file.getAbsolutePath();
            Log.e("AudioPlayer", "音频文件不存在: " + pathInfo);
            return false;
        }
        Log.i("AudioPlayer", "准备播放音频: path=" + file.getAbsolutePath() + ", size=" + file.length() + "B");
        String name = file.getName().toLowerCase();
        if (!name.endsWith(".wav")) {
            try {
                // reset returns the player to idle so setDataSource is legal after an earlier play
                // or error; prepare is synchronous and blocks the caller.
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(file.getAbsolutePath());
                this.mediaPlayer.prepare();
                this.mediaPlayer.start();
                this.mediaPlaying = true;
                this.wavMode = false;
                this.wavDurationMs = -1;
                if (this.listener != null) {
                    mainHandler.post(new PlayerCompletionTask(this, 2));
                }
                Log.i("AudioPlayer", "MediaPlayer开始播放音频: " + file.getName());
                return true;
            } catch (Exception ex) {
                com.baidu.mapapi.map.f_2.t(ex, new StringBuilder("MediaPlayer播放失败，准备尝试流式回退: "), "AudioPlayer");
                try {
                    // Reset again so a failed prepare or start leaves the player idle for the next
                    // call.
                    this.mediaPlayer.reset();
                } catch (Exception resetEx) {
                    androidx.recyclerview.widget.TextHelpers.m(resetEx, new StringBuilder("MediaPlayer reset失败: "), "AudioPlayer");
                }
                notifyError("播放失败: 不支持的音频流或文件损坏");
                return false;
            }
        }
        WavHeader header = null;
        try {
            try (FileInputStream in = new FileInputStream(file)) {
                // Only the canonical layout is accepted, with fmt at offset 12 and data at 36; a
                // file with extra chunks fails the tag check and is not played.
                byte[] headerBuf = new byte[44];
                // One read may return fewer bytes than asked; anything under 44 counts as a bad
                // header.
                int readCount = in.read(headerBuf);
                if (readCount < 44) {
                    Log.e("AudioPlayer", "WAV头长度不足: " + readCount);
                } else {
                    String riffTag = new String(headerBuf, 0, 4, StandardCharsets.US_ASCII);
                    String waveTag = new String(headerBuf, 8, 4, StandardCharsets.US_ASCII);
                    String fmtTag = new String(headerBuf, 12, 4, StandardCharsets.US_ASCII);
                    String dataTag = new String(headerBuf, 36, 4, StandardCharsets.US_ASCII);
                    if (!"RIFF".equals(riffTag) || !"WAVE".equals(waveTag) || !"fmt ".equals(fmtTag) || !"data".equals(dataTag)) {
                        Log.e("AudioPlayer", "WAV头标记异常: riff=" + riffTag + ", wave=" + waveTag + ", fmt=" + fmtTag + ", data=" + dataTag);
                    } else {
                        int audioFormat = readShortLE(20, headerBuf);
                        int channels = readShortLE(22, headerBuf);
                        int sampleRate = readIntLE(24, headerBuf);
                        int blockAlign = readShortLE(32, headerBuf);
                        int bitsPerSample = readShortLE(34, headerBuf);
                        int dataSize = readIntLE(40, headerBuf);
                        // A missing or oversized size is replaced by the real byte count; for
                        // example, a 1044-byte file whose header claims 5000 gets 1000.
                        if (dataSize <= 0 || dataSize > file.length() - 44) {
                            dataSize = (int) Math.max(0L, file.length() - 44);
                        }
                        // A blockAlign below 2 is raised to 2, the frame size of mono 16-bit
                        // audio.
                        header = new WavHeader(audioFormat, channels, sampleRate, bitsPerSample, Math.max(blockAlign, 2), dataSize);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("AudioPlayer", "解析WAV头失败: " + e.getMessage(), e);
        }
        // Only uncompressed PCM (format 1) at 16 bits with one or two channels is streamed; every
        // other case ends in the shared failure below.
        if (header == null) {
            Log.e("AudioPlayer", "WAV头解析失败，无法回退播放: " + file.getName());
        } else if (header.audioFormat == 1 && header.bitsPerSample == 16) {
            // Output channel mask: 4 = mono, 12 = stereo
            int channelCfg;
            if (header.channels == 1) {
                channelCfg = 4;
            } else if (header.channels == 2) {
                channelCfg = 12;
            } else {
                channelCfg = -1;
            }
            if (channelCfg == -1) {
                Log.e("AudioPlayer", "WAV声道数不支持: " + header.channels);
            } else {
                // Encoding 2 is 16-bit PCM, matching the header check. An error or zero result
                // falls back to 4096, and the buffer is never smaller than 4096 bytes.
                int minBufferSize = AudioTrack.getMinBufferSize(header.sampleRate, channelCfg, 2);
                if (minBufferSize <= 0) {
                    minBufferSize = 4096;
                }
                AudioTrack track = new AudioTrack(new AudioAttributes.Builder().setUsage(1).setContentType(1).build(), new AudioFormat.Builder().setEncoding(2).setSampleRate(header.sampleRate).setChannelMask(channelCfg).build(), Math.max(minBufferSize, 4096), 1, 0);
                // If the track did not reach state 1 (initialized), it is released and the call
                // fails.
                if (track.getState() == 1) {
                    this.audioTrack = track;
                    this.wavMode = true;
                    this.paused = false;
                    // For example, 44100 Hz stereo 16-bit gives 176400 bytes per second, so
                    // 1764000 data bytes last 10000 ms.
                    int bytesPerSecond = header.sampleRate * header.channels * (header.bitsPerSample / 8);
                    int duration = -1;
                    if (bytesPerSecond > 0) {
                        long durationMs = (long) header.dataSize * 1000 / bytesPerSecond;
                        // Data shorter than a millisecond would round to 0, so it is reported as
                        // 1000 ms; a nonempty file therefore never has a zero duration.
                        if (durationMs <= 0 && header.dataSize > 0) durationMs = 1000;
                        duration = (int) durationMs;
                    }
                    this.wavDurationMs = duration;
                    this.segmentStartMs = 0L;
                    this.accumulatedMs = 0L;
                    // The thread receives the file and the parsed header, and it starts only after
                    // the track, mode and timing fields are set.
                    this.playbackThread = new Thread(new DispatchRunnable(23, this, file, header), "WavPlaybackThread");
                    this.playbackThread.start();
                    Log.i("AudioPlayer", "已启用WAV流式回退播放: " + file.getName() + ", sampleRate=" + header.sampleRate + ", channels=" + header.channels + ", dataSize=" + header.dataSize);
                    return true;
                }
                Log.e("AudioPlayer", "AudioTrack初始化失败，无法回退播放");
                track.release();
            }
        } else {
            Log.e("AudioPlayer", "WAV格式不支持回退播放: audioFormat=" + header.audioFormat + ", bitsPerSample=" + header.bitsPerSample);
        }
        // Every WAV failure path, including header, format, channel and track errors, ends here.
        notifyError("播放失败: WAV流播放初始化失败");
        return false;
    }

    /**
     * Tears down both paths. The WAV side is torn down only if any of its state is present, and
     * afterwards mediaPlayer is null.
     */
    public final void release() {
        if (this.wavMode || this.audioTrack != null || this.playbackThread != null) {
            // The paused flag and the interrupt ask the playback thread to end before its track is
            // released underneath it.
            this.paused = true;
            Thread thread = this.playbackThread;
            if (thread != null) thread.interrupt();
            releaseAudioTrack();
            this.wavMode = false;
            this.playbackThread = null;
        }
        if (this.mediaPlayer != null) {
            // stop is called only while playing, because MediaPlayer rejects stop in some states.
            if (this.mediaPlaying) this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.mediaPlaying = false;
            Log.i("AudioPlayer", "音频播放器资源已释放");
        }
    }

    /**
     * Clears the field before releasing so that a second caller finds null and returns. Failures
     * in stop or flush are logged and do not prevent the release.
     */
    public final synchronized void releaseAudioTrack() {
        AudioTrack track = this.audioTrack;
        this.audioTrack = null;
        if (track == null) return;
        try {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.stop();
            }
        } catch (Exception e) {
            Log.w("AudioPlayer", "停止AudioTrack失败: " + e.getMessage());
        }
        try {
            track.flush();
        } catch (Exception e) {
            Log.w("AudioPlayer", "刷新AudioTrack失败: " + e.getMessage());
        }
        track.release();
    }

    /**
     * In WAV mode it folds the running segment into accumulatedMs, then flags and interrupts the
     * thread without releasing the track. For MediaPlayer it calls stop rather than pause, so
     * playing again goes through playFile, which resets the player.
     */
    public final void pause() {
        if (this.wavMode) {
            if (this.mediaPlaying && this.segmentStartMs > 0) {
                this.accumulatedMs += Math.max(0L, SystemClock.elapsedRealtime() - this.segmentStartMs);
                this.segmentStartMs = 0L;
            }
            this.paused = true;
            Thread thread = this.playbackThread;
            if (thread != null) thread.interrupt();
            return;
        }
        if (this.mediaPlayer == null || !this.mediaPlaying) return;
        try {
            this.mediaPlayer.stop();
            this.mediaPlaying = false;
            if (this.listener != null) {
                mainHandler.post(new PlayerCompletionTask(this, 0));
            }
            Log.i("AudioPlayer", "音频播放已停止");
        } catch (IllegalStateException ex) {
            Log.e("AudioPlayer", "停止播放时状态异常: " + ex.getMessage());
        }
    }

    /**
     * Assembles four bytes, least significant first; for example, bytes 44 AC 00 00 (hex) give
     * 0xAC44 = 44100.
     */
    public static int readIntLE(int offset, byte[] data) {
        return (data[offset + 3] & 0xFF) << 24 | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    /**
     * Two bytes, least significant first, masked so the result is unsigned, from 0 to 65535.
     */
    public static int readShortLE(int offset, byte[] data) {
        return (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
    }
}
