/*
 * Plays the incoming-call alert and tears it down again. startPlayer loops a WAV file through
 * MediaPlayer, and any setup failure falls back to ToneGenerator beeps that scheduleTone repeats
 * on the main handler while ringing stays true. The boolean passed to both paths picks the route:
 * true uses voice-communication attributes or the voice-call stream so the sound can reach a
 * Bluetooth SCO device, and false uses ringtone attributes or the ring stream. prepareSco switches
 * the audio mode and turns SCO on. stopRinging undoes the player, the tone, pending posts and the
 * temp file, and restores the audio mode when modeOverridden is set.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.map.f_2;

import androidx.recyclerview.widget.TextHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CallAudioManager {
    public static CallAudioManager instance;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    /**
     * Gates the tone loop, and stopRinging does nothing while it is false.
     */
    public boolean ringing = false;
    public boolean toneActive = false;
    public boolean useBluetoothRoute = false;
    /**
     * When set, stopRinging restores the audio mode and then clears this flag.
     */
    public boolean modeOverridden = false;
    public MediaPlayer ringtonePlayer;
    public File ringtoneFile;
    public ToneGenerator toneGenerator;

    public CallAudioManager(App app) {
        this.context = app.getApplicationContext();
        // "audio" is the AUDIO_SERVICE name; the result may be null, and every AudioManager use in
        // this class checks for that.
        this.audioManager = (AudioManager) this.context.getSystemService("audio");
    }

    public void startPlayer(File file, boolean z5) {
        try {
            this.ringtonePlayer = new MediaPlayer();
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            if (z5) {
                // Usage 2 with content type 1 is voice-communication speech, as the log names it,
                // so playback follows the SCO route.
                builder.setUsage(2).setContentType(1);
                Log.d("CallAudioManager", "MediaPlayer使用VOICE_COMMUNICATION属性，路由到蓝牙SCO");
            } else {
                builder.setUsage(6).setContentType(4);
                Log.d("CallAudioManager", "MediaPlayer使用NOTIFICATION_RINGTONE属性，路由到扬声器");
            }
            this.ringtonePlayer.setAudioAttributes(builder.build());
            this.ringtonePlayer.setDataSource(file.getAbsolutePath());
            this.ringtonePlayer.setLooping(true);
            this.ringtonePlayer.setOnPreparedListener(new CallAudioPreparedListener(this, z5));
            this.ringtonePlayer.setOnErrorListener(new CallAudioErrorListener(this, z5));
            // What happens once the player is prepared, or on a later error, is left to the two
            // listeners; only exceptions thrown synchronously here go to fallbackToTone.
            this.ringtonePlayer.prepareAsync();
        } catch (Exception e6) {
            Log.e("CallAudioManager", "MediaPlayer初始化失败: " + e6.getMessage());
            fallbackToTone(z5);
        }
    }

    public void startTone(boolean z5) {
        int i6;
        if (z5) {
            i6 = 0;
        } else {
            i6 = 2;
        }
        try {
            // Stream 0 or 2 is the voice-call or ring stream, as the log below names it, at volume
            // 50 of 100.
            this.toneGenerator = new ToneGenerator(i6, 50);
            this.toneActive = true;
            Log.d("CallAudioManager", "ToneGenerator使用流类型: " + (z5 ? "STREAM_VOICE_CALL" : "STREAM_RING"));
            scheduleTone();
        } catch (Exception e6) {
            f_2.t(e6, new StringBuilder("ToneGenerator初始化失败: "), "CallAudioManager");
            // On failure stopRinging runs here, clearing ringing and cleaning up the temp file
            // and audio mode, so scheduleTone never plays.
            stopRinging();
        }
    }

    /**
     * Writes a 16 kHz mono 16-bit WAV file with four tone bursts, each 8000 samples of sine
     * with a short fade in and out followed by 11200 samples of silence.
     */
    public final File generateRingtoneWav() {
        // 76800 samples is four bursts of 8000 + 11200 samples, which is 4.8 s at 16000 Hz: 0.5 s
        // of tone then 0.7 s of silence per burst. The index guards never cut a burst short
        // because the total fits exactly.
        short[] samples = new short[76800];
        int index = 0;
        for (int burst = 0; burst < 4; burst++) {
            for (int i = 0; i < 8000 && index < 76800; i++, index++) {
                double t = i;
                // The envelope ramps linearly over 160 samples at each end: i = 0 gives 0, i = 80
                // gives 0.5, i = 7920 gives 80/160 = 0.5 again, and samples 160 to 7840 are at
                // full level.
                double envelope = Math.min(Math.min(1.0d, t / 160.0d), Math.min(1.0d, (8000 - i) / 160.0d));
                samples[index] = (short) ((int) (Math.sin(t / 16000.0d * 2764.601535159018d) * (envelope * 19660.201171875d)));
            }
            for (int i = 0; i < 11200 && index < 76800; i++, index++) {
                samples[index] = 0;
            }
        }
        File file = new File(this.context.getCacheDir(), "incoming_call_ringtone.wav");
        // The same file is overwritten on each call, and try-with-resources closes the stream even
        // if a write fails.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write("RIFF".getBytes());
            // The RIFF size is the 36 header bytes after this field plus 153600 data bytes, giving
            // 153636; the data size is 76800 samples × 2 bytes.
            writeInt(fileOutputStream, 153636);
            fileOutputStream.write("WAVE".getBytes());
            fileOutputStream.write("fmt ".getBytes());
            writeInt(fileOutputStream, 16);
            // Format 1 (PCM) with one channel; byte rate 32000 = 16000 samples × 2 bytes, block
            // align 2, 16 bits per sample.
            writeShort(fileOutputStream, (short) 1);
            writeShort(fileOutputStream, (short) 1);
            writeInt(fileOutputStream, 16000);
            writeInt(fileOutputStream, 32000);
            writeShort(fileOutputStream, (short) 2);
            writeShort(fileOutputStream, (short) 16);
            fileOutputStream.write("data".getBytes());
            writeInt(fileOutputStream, 153600);
            for (int i = 0; i < 76800; i++) {
                writeShort(fileOutputStream, samples[i]);
            }
            fileOutputStream.flush();
            Log.d("CallAudioManager", "WAV文件生成成功: " + file.getAbsolutePath() + ", 大小: " + file.length());
        } catch (IOException e6) {
            f_2.s(e6, new StringBuilder("生成WAV文件失败: "), "CallAudioManager");
            // Callers get null when the file cannot be written.
            file = null;
        }
        return file;
    }

    /** Writes the value as four little-endian bytes. */
    public static void writeInt(FileOutputStream fileOutputStream, int i6) throws IOException {
        // For 16000 (0x3E80) this writes 0x80, 0x3E, 0x00, 0x00.
        fileOutputStream.write(i6 & 255);
        fileOutputStream.write((i6 >> 8) & 255);
        fileOutputStream.write((i6 >> 16) & 255);
        fileOutputStream.write((i6 >> 24) & 255);
    }

    /** Writes the value as two little-endian bytes. */
    public static void writeShort(FileOutputStream fileOutputStream, short s) throws IOException {
        fileOutputStream.write(s & 255);
        // The arithmetic shift keeps the sign and the mask takes only the high byte, so -1 is
        // written as 0xFF 0xFF.
        fileOutputStream.write((s >> 8) & 255);
    }

    public void scheduleTone() {
        if (this.ringing && this.toneGenerator != null) {
            try {
                // Plays tone 23 for 500 ms; an exception is only logged, and the next round is
                // still scheduled.
                this.toneGenerator.startTone(23, 500);
            } catch (Exception e6) {
                f_2.t(e6, new StringBuilder("ToneGenerator播放失败: "), "CallAudioManager");
            }
            // ringing is rechecked on entry, and this pending post is removed by the
            // removeCallbacksAndMessages call in stopRinging.
            this.handler.postDelayed(new TaskDispatcher(this, 0), 1200);
        }
    }

    /**
     * Returns true only when a SCO link is reported and the mode and SCO switch succeed; false
     * means no SCO routing was set up.
     */
    public final boolean prepareSco() {
        if (this.audioManager == null) {
            Log.d("CallAudioManager", "AudioManager为空，无法准备SCO路由");
            return false;
        } else if (!isBluetoothScoConnected()) {
            Log.d("CallAudioManager", "蓝牙SCO未连接，提示音将走扬声器");
            return false;
        } else {
            Log.d("CallAudioManager", "蓝牙SCO已连接，准备SCO音频路由用于提示音播放");
            try {
                int mode = this.audioManager.getMode();
                Log.d("CallAudioManager", "当前音频模式: " + mode);
                if (mode != 3) {
                    // Mode 3 is MODE_IN_COMMUNICATION, as logged. This method never sets
                    // modeOverridden, so stopRinging restores the mode only if that flag is set
                    // elsewhere.
                    this.audioManager.setMode(3);
                    Log.d("CallAudioManager", "音频模式切换为MODE_IN_COMMUNICATION");
                }
                if (!this.audioManager.isBluetoothScoOn()) {
                    this.audioManager.startBluetoothSco();
                    this.audioManager.setBluetoothScoOn(true);
                    Log.d("CallAudioManager", "启动蓝牙SCO");
                }
                this.audioManager.setSpeakerphoneOn(false);
                try {
                    // Blocks the calling thread for 200 ms before reporting ready; an interrupt
                    // only ends the wait early and is swallowed.
                    Thread.sleep(200);
                } catch (InterruptedException unused) {
                }
                Log.d("CallAudioManager", "SCO音频路由准备完成，提示音将通过蓝牙设备播放");
                return true;
            } catch (Exception e6) {
                f_2.t(e6, new StringBuilder("准备SCO音频路由失败: "), "CallAudioManager");
                return false;
            }
        }
    }

    public final boolean isBluetoothScoConnected() {
        AudioManager audioManager2 = this.audioManager;
        if (audioManager2 == null) {
            return false;
        }
        if (audioManager2.isBluetoothScoOn()) {
            return true;
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Profile 1 is the headset profile and state 2 is connected, so a connected headset counts
        // even before SCO is on.
        if (defaultAdapter != null && defaultAdapter.isEnabled() && defaultAdapter.getProfileConnectionState(1) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized and guarded by ringing, so a second call is a no-op.
     */
    public final synchronized void stopRinging() {
        if (!this.ringing) {
            return;
        }
        Log.d("CallAudioManager", "停止播放来电提示音");
        this.ringing = false;
        MediaPlayer player = this.ringtonePlayer;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    this.ringtonePlayer.stop();
                }
                this.ringtonePlayer.release();
            } catch (Exception e6) {
                Log.e("CallAudioManager", "停止MediaPlayer来电提示音异常: " + e6.getMessage());
            }
            this.ringtonePlayer = null;
        }
        if (this.toneActive) {
            ToneGenerator tone = this.toneGenerator;
            if (tone != null) {
                try {
                    tone.stopTone();
                    this.toneGenerator.release();
                } catch (Exception e6) {
                    Log.e("CallAudioManager", "停止ToneGenerator来电提示音异常: " + e6.getMessage());
                }
                this.toneGenerator = null;
                this.toneActive = false;
            }
        }
        // Drops every pending post on this handler, including the next tone round.
        this.handler.removeCallbacksAndMessages(null);
        File file = this.ringtoneFile;
        if (file != null && file.exists()) {
            try {
                this.ringtoneFile.delete();
                Log.d("CallAudioManager", "来电提示音临时文件已清理");
            } catch (Exception e6) {
                TextHelpers.m(e6, new StringBuilder("清理临时文件失败: "), "CallAudioManager");
            }
            this.ringtoneFile = null;
        }
        if (this.modeOverridden) {
            AudioManager audioManager2 = this.audioManager;
            if (audioManager2 != null) {
                try {
                    // The mode returns to normal (0) only if no Bluetooth headset link remains;
                    // otherwise it stays in communication mode.
                    if (!isBluetoothScoConnected()) {
                        audioManager2.setMode(0);
                        Log.d("CallAudioManager", "蓝牙已断开，恢复音频模式为MODE_NORMAL");
                    } else {
                        Log.d("CallAudioManager", "蓝牙仍连接，保持MODE_IN_COMMUNICATION，由SystemBluetoothManager管理后续状态");
                    }
                } catch (Exception e6) {
                    f_2.t(e6, new StringBuilder("恢复音频模式失败: "), "CallAudioManager");
                }
            }
            this.modeOverridden = false;
        }
    }

    public void fallbackToTone(boolean z5) {
        // toneActive is cleared first, and startTone sets it again only if the generator is
        // created.
        this.toneActive = false;
        if (this.ringtonePlayer != null) {
            try {
                this.ringtonePlayer.release();
            } catch (Exception unused) {
            }
            this.ringtonePlayer = null;
        }
        startTone(z5);
    }
}
