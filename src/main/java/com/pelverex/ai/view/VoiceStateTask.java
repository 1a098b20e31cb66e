/*
 * Runs one of several actions on a VoiceCommandView, chosen by mode. Modes 1 and 5 send a wake-up
 * action Intent to VoiceWakeForegroundService through startForegroundSafely; mode 1 also clears
 * pending callbacks on the owner's delayHandler, sets echoGuard and, outside visual mode, restarts
 * the idle timer. Modes 3 and 4 act only in visual mode, sending a prompt to routeTtsOutput and
 * updating the status text; mode 2 shows a toast, mode 0 runs image recognition, and any other
 * value exits visual mode.
 */
package com.pelverex.ai.view;

import android.util.Log;

import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.VoiceWakeForegroundService;

public final class VoiceStateTask implements Runnable {
    /**
     * Values 0 to 5 select a case; anything else, including negatives, falls to the default exit.
     */
    public final int mode;
    public final VoiceCommandView owner;

    public VoiceStateTask(VoiceCommandView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * The string argument is ignored; this constructor always selects mode 0, image recognition.
     */
    public VoiceStateTask(VoiceCommandView owner, String unused) {
        this.mode = 0;
        this.owner = owner;
    }

    @Override
    public final void run() {
        VoiceCommandView owner = this.owner;
        switch (mode) {
            case 0:
                owner.runImageRecognition();
                break;

            case 1:
                android.content.Context context = owner.getContext();
                HybridSpeechRecognitionManager sharedRecognizer = VoiceWakeForegroundService.sSharedRecognizer;
                android.content.Intent intent = new android.content.Intent(context,
                        VoiceWakeForegroundService.class);
                // The action string is what marks this Intent as a wake-up request for the
                // service.
                intent.setAction("com.pelverex.ai.action.voice.WAKE_UP");
                VoiceWakeForegroundService.startForegroundServiceSafely(context, intent);

                // Passing null removes every pending callback and message on delayHandler, so
                // steps scheduled earlier cannot fire after the wake-up.
                owner.delayHandler.removeCallbacksAndMessages(null);
                owner.echoGuard = true;

                if (!owner.visualMode) {
                    Log.d("DraggableComponent", "\u76f4\u8fde\u547d\u4ee4\u6a21\u5f0f\u5df2\u6fc0\u6d3b\uff0cAzure\u5f15\u64ce\u5207\u6362\u4e2d\uff0c\u8d85\u65f6=10000ms");
                    owner.restartIdleTimer();
                } else {
                    Log.d("DraggableComponent", "\u89c6\u89c9\u6a21\u5f0f\u4e0b\u8bbe\u5907\u952e\u5524\u9192\uff0c\u4e0d\u542f\u52a8\u76f4\u8fde\u6a21\u5f0f\u8d85\u65f6\uff08\u7531\u89c6\u89c9\u6a21\u5f0f20s\u8d85\u65f6\u63a5\u7ba1\uff09");
                }
                return;

            case 2:
                // Duration 0 is Toast.LENGTH_SHORT.
                android.widget.Toast.makeText(owner.getContext(), "\u8bed\u97f3\u64ad\u62a5\u5df2\u505c\u6b62", android.widget.Toast.LENGTH_SHORT).show();
                break;

            case 3:
                if (owner.visualMode) {
                    owner.routeTtsOutput("\u8bf7\u518d\u8bf4\u4e00\u6b21");
                    owner.statusText.setText("\u8bf4\u5c0f\u8dc3\u5c0f\u8dc3\u540e\u7ee7\u7eed\u63d0\u95ee...");
                }
                return;

            case 4:
                if (owner.visualMode) {
                    owner.routeTtsOutput("Please say again");
                    owner.statusText.setText("Ask follow-up...");
                }
                return;

            case 5:
                android.content.Context context3 = owner.getContext();
                HybridSpeechRecognitionManager sharedRecognizer3 = VoiceWakeForegroundService.sSharedRecognizer;
                android.content.Intent intent3 = new android.content.Intent(context3,
                        VoiceWakeForegroundService.class);
                intent3.setAction("com.pelverex.ai.action.voice.WAKE_UP");
                VoiceWakeForegroundService.startForegroundServiceSafely(context3, intent3);
                return;

            default:
                // Reached for every mode outside 0 to 5; logs and calls exitVisualMode2.
                Log.d("DraggableComponent", "[VisualMode] 30s no speech -> silent exit");
                owner.exitVisualMode2();
                break;
        }
    }
}
