/*
 * Drives voice-print enrollment for VoiceTrainingActivity, one step per mode. Mode 2 fills
 * pcmBuffer from audioRecord, and mode 3 checks the clip's length and RMS loudness before posting
 * 5 (accepted) or 4 (rejected) to the UI thread. Mode 5 counts rounds and, after the third, starts
 * a thread running mode 6. That mode enrolls a VoiceprintTemplate from clipList, saves it and
 * marks training_completed, then posts the success view or the failure view (mode 0). The success
 * view schedules mode 1 after 1500 ms to swap panels.
 */
package com.pelverex.ai;

import android.util.Log;
import android.view.View;

import app.ecg.VoiceprintTemplate;

public final class VoiceTrainingRunnable  implements Runnable {
   public final int mode;
    public final VoiceTrainingActivity activity;

    public VoiceTrainingRunnable(VoiceTrainingActivity activity, int mode) {
         this.mode = mode;
         this.activity = activity;
      }

      @Override
      public void run() {
          VoiceTrainingActivity trainer = this.activity;
          switch (mode) {

              case 0:
                  trainer.statusText.setText("注册失败，请重试");
                  trainer.micIcon.setEnabled(true);
                  return;
              case 1:
                  int defaultSetValue1 = VoiceTrainingActivity.defaultFlag;
                  trainer.startPanel.setVisibility(View.GONE);
                  trainer.resultPanel.setVisibility(View.VISIBLE);

                  return;
              case 2:

                  int captured = 0;
                  short[] chunk = new short[1600];

                  // Each call reads at most 1600 samples and never more than the room left, so
                  // pcmBuffer must hold at least 48000 samples. Clearing recordingActive ends the
                  // loop early, and reads that return no data simply loop again.
                  while(trainer.recordingActive && captured < 48000) {
                      int read = trainer.audioRecord.read(chunk, 0, Math.min(1600, 48000 - captured));
                      if (read > 0) {
                          System.arraycopy(chunk, 0, trainer.pcmBuffer, captured, read);
                          captured += read;
                      }
                  }

                  // A short take replaces pcmBuffer with an exact-length copy, so its length
                  // equals the captured sample count that mode 3 checks; for example, 20000
                  // captured samples give an array of 20000.
                  if (captured < 48000) {
                      short[] trimmed = new short[captured];
                      System.arraycopy(trainer.pcmBuffer, 0, trimmed, 0, captured);
                      trainer.pcmBuffer = trimmed;
                  }
                  return;
              case 3:
                  short[] samples = trainer.pcmBuffer;
                  // A clip is rejected if it has fewer than 8000 samples or an RMS below 80. RMS
                  // is the square root of the mean squared sample, so a clip whose samples are all
                  // +100 or -100 gives exactly 100 and passes.
                  if (samples != null && samples.length >= 8000) {
                      // 计算 RMS 音量，过小视为未检测到声音
                      float rms;
                      if (samples.length == 0) {
                          rms = 0.0F;
                      } else {
                          int length = samples.length;
                          double sum = 0.0D;
                          for (int index = 0; index < length; index++) {
                              double sample = samples[index];
                              sum += sample * sample;
                          }
                          rms = (float) Math.sqrt(sum / samples.length);
                      }

                      if (!(rms < 80.0F)) {
                          // Accepted clips are appended to clipList, which mode 6 later enrolls
                          // from.
                          trainer.clipList.add(samples);
                          trainer.runOnUiThread(new VoiceTrainingRunnable(trainer, 5));
                          return;
                      }
                  }

                  trainer.runOnUiThread(new VoiceTrainingRunnable(trainer, 4));
                  return;
          case 4:

              trainer.statusText.setText("未检测到声音，请靠近麦克风再试一次");
              trainer.micIcon.setEnabled(true);
              trainer.micIcon.setBackgroundResource(R.drawable.global_rounded_bg);
          return;
      case 5:
          int previousRound = trainer.roundIndex;
          trainer.roundIndex = previousRound + 1;
          trainer.updateProgressText();
          trainer.micIcon.setEnabled(true);
          trainer.micIcon.setBackgroundResource(R.drawable.global_rounded_bg);
          // After three accepted rounds, enrollment starts on a new thread and the mic stays
          // disabled until mode 0 or the success view runs.
          if (trainer.roundIndex >= 3) {
              trainer.statusText.setText("正在注册声纹...");
              trainer.micIcon.setEnabled(false);
              (new Thread(new VoiceTrainingRunnable(trainer, 6))).start();
          } else {
              trainer.statusText.setText("很好！请再说一次 " + trainer.wakeWord);
          }
          return;
      case 6:
          int defaultSetValue6 = VoiceTrainingActivity.defaultFlag;

          try {
              VoiceprintTemplate template = VoiceprintTemplate.enroll(trainer.clipList);
              template.save(trainer);
              // The completion flag is written only after save returns. Any exception from enroll
              // or save is caught and shows the failure text through mode 0.
              trainer.prefs.edit().putBoolean("training_completed", true).apply();
              trainer.runOnUiThread(new VoiceTrainingRunnable(trainer, 7));
              return;
          } catch (Exception e) {
              Log.e("VoiceTrainingActivity", "声纹注册失败: " + e.getMessage(), e);
              trainer.runOnUiThread(new VoiceTrainingRunnable(trainer, 0));
              return;
          }
      default:
          trainer.promptText.setText("声纹注册完成！");
          trainer.countText.setText(trainer.wakeWord);
          trainer.statusText.setText("您的声纹已注册，唤醒更灵敏");
          trainer.handler.postDelayed(new VoiceTrainingRunnable(trainer, 1), 1500L);
      }

    }
}
