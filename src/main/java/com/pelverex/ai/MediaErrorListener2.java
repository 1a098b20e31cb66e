/*
 * Handles MediaPlayer playback errors for three translation screens, with the index saying which
 * activity the generic base-activity reference really is. Each branch logs what and extra, deletes
 * the audio file that failed to play, and cancels the Bluetooth SCO preheat so the audio route is
 * not held open. Every branch returns true, and Android then treats the error as handled and does
 * not also call the player's completion listener, so cleanup and moving to the next clip must
 * happen here.
 */
package com.pelverex.ai;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.appcompat.app.BaseActivity;

import com.pelverex.ai.service.BluetoothScoManager;

import java.io.File;

public final class MediaErrorListener2 implements MediaPlayer.OnErrorListener {
    public final int index;
    public final BaseActivity activity;
    public final File file;

    /**
     * The index must match the activity's real type, because onError casts to it without checking.
     */
    public MediaErrorListener2(BaseActivity baseActivity, File file, int i) {
        this.index = i;
        this.activity = baseActivity;
        this.file = file;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        File file = this.file;
        BaseActivity baseActivity = this.activity;
        switch (this.index) {
            case 0:
                DialogueTranslationActivity dialogueTranslationActivity = (DialogueTranslationActivity) baseActivity;
                int i = DialogueTranslationActivity.INIT_VALUE;
                dialogueTranslationActivity.getClass();
                Log.e("DialogueTranslationActivity", "MediaPlayer 播放错误: what=" + what + ", extra=" + extra);
                // speaking is cleared so the queue can move on even though playback never
                // finished.
                dialogueTranslationActivity.speaking = false;
                file.delete();
                BluetoothScoManager bluetoothScoManager = dialogueTranslationActivity.bluetoothManager;
                if (bluetoothScoManager != null) {
                    bluetoothScoManager.cancelScoPreheat();
                }
                // The speaking indicator is switched off only when nothing is queued, and
                // playNextSpeech still runs to pick up the next item if there is one.
                if (dialogueTranslationActivity.pendingQueue.isEmpty()) {
                    dialogueTranslationActivity.setInputMuted(false);
                }
                dialogueTranslationActivity.drainSpeechQueue();
                return true;
            case 1:
                PhotoTranslateActivity photoTranslateActivity = (PhotoTranslateActivity) baseActivity;
                int i2 = PhotoTranslateActivity.DEFAULT_MODE;
                photoTranslateActivity.getClass();
                Log.e("PhotoTranslateActivity", "播放译文音频错误: what=" + what + ", extra=" + extra);
                file.delete();
                // The player is released only if it is still the activity's current one, so a
                // newer player started since then is left alone.
                if (photoTranslateActivity.mediaPlayer == mp) {
                    mp.release();
                    photoTranslateActivity.mediaPlayer = null;
                }
                BluetoothScoManager bluetoothScoManager2 = photoTranslateActivity.bluetoothRouter;
                if (bluetoothScoManager2 != null) {
                    bluetoothScoManager2.cancelScoPreheat();
                }
                AudioManager audioManager = photoTranslateActivity.audioManager;
                if (audioManager != null) {
                    // Audio focus is given up because no playback is left on this screen after the
                    // error.
                    audioManager.abandonAudioFocus(null);
                    return true;
                }
                return true;
            default:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = (SimultaneousInterpretationActivity) baseActivity;
                int i3 = SimultaneousInterpretationActivity.INIT_VALUE;
                simultaneousInterpretationActivity.getClass();
                Log.e("SimultaneousInterpretationActivity", "MediaPlayer 播放错误: what=" + what + ", extra=" + extra);
                simultaneousInterpretationActivity.speaking = false;
                file.delete();
                BluetoothScoManager bluetoothScoManager3 = simultaneousInterpretationActivity.bluetoothManager;
                if (bluetoothScoManager3 != null) {
                    bluetoothScoManager3.cancelScoPreheat();
                }
                // Unlike the dialogue branch, no speaking-state update runs here; playNextSpeech
                // alone moves the queue on.
                simultaneousInterpretationActivity.playNextSpeech();
                return true;
        }
    }
}
