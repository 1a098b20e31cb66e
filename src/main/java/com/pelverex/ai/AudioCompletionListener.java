/*
 * A completion callback shared by three playback screens; actionId tells which one. Id 0 is
 * DialogueTranslationActivity, 1 is PhotoTranslateActivity, and any other id is
 * SimultaneousInterpretationActivity. Each branch casts the host to its type, so the id must match
 * the activity passed in or the cast throws ClassCastException. Every branch deletes the played
 * file and cancels the Bluetooth SCO preheat. The two translation queues then go on to the next
 * clip.
 */
package com.pelverex.ai;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.BluetoothScoManager;

import java.io.File;

/**
 * 音频播放完成监听器：删除音频文件、取消蓝牙 SCO 预热，并按宿主继续后续处理。
 */
public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {

    public final AppCompatActivity host;

    public final File audioFile;

    public final int actionId;

    public AudioCompletionListener(AppCompatActivity host, File audioFile, int actionId) {
        this.actionId = actionId;
        this.host = host;
        this.audioFile = audioFile;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        File audioFile = this.audioFile;
        AppCompatActivity host = this.host;
        switch (actionId) {
            case 0:
                DialogueTranslationActivity activity = (DialogueTranslationActivity) host;
                Log.d("DialogueTranslationActivity", "音频播放完成");
                // isPlaying is cleared before playNextAudio is called.
                activity.speaking = false;
                audioFile.delete();
                BluetoothScoManager scoManager = activity.bluetoothManager;
                if (scoManager != null) {
                    scoManager.cancelScoPreheat();
                }
                // The playback UI is switched off only when no clips are waiting. With a non-empty
                // queue it stays as it is while playNextAudio continues.
                if (activity.pendingQueue.isEmpty()) {
                    activity.setInputMuted(false);
                }
                activity.drainSpeechQueue();
                return;
            case 1:
                PhotoTranslateActivity activity2 = (PhotoTranslateActivity) host;
                audioFile.delete();
                // The activity's player field is released and cleared only while it still refers
                // to this player. A different player held by the activity is left alone.
                if (activity2.mediaPlayer == mp) {
                    mp.release();
                    activity2.mediaPlayer = null;
                }
                BluetoothScoManager bluetoothScoManager = activity2.bluetoothRouter;
                if (bluetoothScoManager != null) {
                    bluetoothScoManager.cancelScoPreheat();
                }
                AudioManager audioManager = activity2.audioManager;
                if (audioManager != null) {
                    // Audio focus is given up once playback ends. This branch starts no further
                    // playback.
                    audioManager.abandonAudioFocus(null);
                    return;
                }
                return;
            default:
                SimultaneousInterpretationActivity activity3 = (SimultaneousInterpretationActivity) host;
                Log.d("SimultaneousInterpretationActivity", "音频播放完成");
                // speaking is reset before playNextSpeech is called.
                activity3.speaking = false;
                audioFile.delete();
                BluetoothScoManager bluetoothScoManager2 = activity3.bluetoothManager;
                if (bluetoothScoManager2 != null) {
                    bluetoothScoManager2.cancelScoPreheat();
                }
                activity3.playNextSpeech();
        }
    }
}
