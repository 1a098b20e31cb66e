/*
 * Handles taps on VoiceTrainingActivity, with type picking the action. Types 0 and 1 both finish
 * the screen, type 2 toggles recording, and any other type deletes the saved voiceprint and resets
 * training. Stopping runs in a fixed order. First the recording flags are cleared and the
 * AudioRecord is stopped and released. Then the indicators are hidden and the record thread is
 * joined for up to one second. Only after that is analysis started on a new thread.
 */
package com.pelverex.ai;

import android.media.AudioRecord;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.TextHelpers;

public final class VoiceTrainingClickListener implements View.OnClickListener {
    public final int type;
    public final VoiceTrainingActivity activity;

    public VoiceTrainingClickListener(VoiceTrainingActivity voiceTrainingActivity, int i) {
        this.type = i;
        this.activity = voiceTrainingActivity;
    }

    @Override
    public final void onClick(View view) {
        VoiceTrainingActivity voiceTrainingActivity = this.activity;
        switch (type) {
            case 0: {
                int mode = VoiceTrainingActivity.defaultFlag;
                voiceTrainingActivity.finish();
                return;
            }
            case 1: {
                int mode = VoiceTrainingActivity.defaultFlag;
                voiceTrainingActivity.finish();
                return;
            }
            case 2: {
                // When not recording, the tap calls startRecording. When recording, it runs the
                // stop sequence below.
                boolean recording = voiceTrainingActivity.isRecording;
                if (recording) {
                    if (recording) {
                        voiceTrainingActivity.isRecording = false;
                        voiceTrainingActivity.recordingActive = false;
                        // Disabling the record button blocks further taps on it while the
                        // recording is analysed.
                        voiceTrainingActivity.micIcon.setEnabled(false);
                        voiceTrainingActivity.statusText.setText("正在分析声音特征...");
                        AudioRecord audioRecord = voiceTrainingActivity.audioRecord;
                        if (audioRecord != null) {
                            try {
                                // AudioRecord.stop can throw if the recorder is in the wrong
                                // state. The exception is swallowed so that releaseAudioRecord
                                // still runs.
                                audioRecord.stop();
                            } catch (Exception e) {
                                // ignored
                            }
                            voiceTrainingActivity.releaseRecorder();
                        }
                        voiceTrainingActivity.stopAnimation();
                        voiceTrainingActivity.ring1.setVisibility(View.GONE);
                        voiceTrainingActivity.ring2.setVisibility(View.GONE);
                        voiceTrainingActivity.ring3.setVisibility(View.GONE);
                        Thread recordThread = voiceTrainingActivity.recordThread;
                        if (recordThread != null) {
                            try {
                                // Waits at most 1000 ms. Whether the thread has ended, timed out
                                // or been interrupted, the reference is dropped.
                                recordThread.join(1000L);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                            voiceTrainingActivity.recordThread = null;
                        }
                        // Analyse the recorded voice off the UI thread
                        new Thread(new VoiceTrainingRunnable(voiceTrainingActivity, 3)).start();
                    }
                } else {
                    voiceTrainingActivity.startRecording();
                }
                return;
            }
            default: {
                int mode = VoiceTrainingActivity.defaultFlag;
                // Deletion clears the whole voiceprint preferences file, not a single key. The
                // round counter, clips and PCM buffer are also reset in memory, so a new training
                // starts from round 0.
                voiceTrainingActivity.getSharedPreferences("voiceprint", 0).edit().clear().apply();
                Log.i("VoiceprintTemplate", "声纹模板已删除");
                TextHelpers.l(voiceTrainingActivity.prefs, "training_completed", false);
                voiceTrainingActivity.roundIndex = 0;
                voiceTrainingActivity.clipList.clear();
                voiceTrainingActivity.pcmBuffer = null;
                voiceTrainingActivity.resetState();
                return;
            }
        }
    }
}
