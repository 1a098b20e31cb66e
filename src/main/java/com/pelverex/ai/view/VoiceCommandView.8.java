/*
 * A LinearLayout that turns recognized speech into commands for a humidifier bucket reached
 * through HumidifierGattHandler, and that can cut off any speech output already playing.
 * executeHumidifierCommand scores the ASR text and AI reply against eight keyword tables. It then
 * settles them in a fixed priority: gear (with or without power-on), UV on/off, power on/off, then
 * step to the next gear. Each chosen action writes command bytes to the device, updates both
 * status TextViews, speaks a reply, sends a bucket voice broadcast and ends with
 * scheduleStatusClear. Last known power, UV and gear state is kept in the bucket_voice_state
 * preferences.
 */
package com.pelverex.ai.view;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.HumidifierGattHandler;
import app.dispatch2.TaggedHolder;

public final class VoiceCommandView extends LinearLayout {
    private static final String TAG = "DraggableComponent";
    /**
     * Keyword tables handed to matchCommand. executeHumidifierCommand pairs them by position, not
     * by name: errorReplies, confirmReplies and cancelWords score gears one, two and three.
     */
    public static final String[] errorReplies;
    public static final String[] confirmReplies;
    public static final String[] cancelWords;
    public static final String[] nextGearKeywords;
    public static final String[] powerOnKeywords;
    public static final String[] powerOffKeywords;
    public static final String[] uvOnKeywords;
    public static final String[] uvOffKeywords;
    public static final String[] extraKeywords;
    public final TextView statusText;
    public final TextView hintText2;
    /**
     * tts.stop is only called when tts is non-null and this flag is set.
     */
    public boolean ttsReady = false;
    public TextToSpeech tts;
    public MediaPlayer mediaPlayer;
    /**
     * Volatile, so a stop set here is seen by any other thread that reads the flag.
     */
    public volatile boolean userStopped;

    /**
     * executeHumidifierCommand sets this to 3 on every path, including when no device is
     * connected.
     */
    public int captureMode = 1;

    public boolean cameraBusy = false;

    public boolean eyeOn;
    public boolean visualMode;
    public long lastCommandTime;
    public boolean awaitingCommand;
    public String currentState;

    public final DispatchingCallback dispatchCallback;
    public final DispatchingCallback auxDispatchCallback;
    public final DispatchingCallback activityController;
    public final DispatchingCallback cancelMatcher;
    public final DispatchingCallback switchMatcher;
    public final DispatchingCallback recognizePref;
    public final DispatchingCallback gear1Matcher;
    public final DispatchingCallback displayController;
    public final DispatchingCallback batteryController;
    public final DispatchingCallback photoMatcher;

    public final TaggedHolder carouselItems;

    /**
     * Tears down every output path in a fixed order: system TTS, TTS volume, the MediaPlayer,
     * scheduled work, Bluetooth SCO audio, and for pure BLE devices the AudioManager routing. It
     * then returns to idle and queues a state update on the view.
     */
    public final void stopVoiceOutput() {
        Log.d(TAG, "\u7528\u6237\u53cc\u51fb\u7a7a\u767d\u5904\uff0c\u505c\u6b62\u56fe\u50cf\u8bc6\u522bTTS\u64ad\u62a5");
        // Set first, so code checking userStopped sees the stop even while the teardown below is
        // still running.
        this.userStopped = true;
        if (this.tts != null && this.ttsReady) {
            this.tts.stop();
            Log.d(TAG, "\u7cfb\u7edfTTS\u64ad\u653e\u5df2\u505c\u6b62");
        }
        // Called whether or not TTS was ready, so the volume is restored even if playback never
        // started.
        restoreTtsVolume();
        // Stop and release may throw if the player is in the wrong state. The exception is
        // swallowed and the field is still nulled, so a second call skips this block.
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } catch (Exception ignored) {
            }
            this.mediaPlayer = null;
            Log.d(TAG, "Azure TTS MediaPlayer\u5df2\u505c\u6b62\u5e76\u91ca\u653e");
        }
        this.eyeOn = true;
        this.currentState = null;
        // Cancelled before idle is entered, so a pending task cannot restart output after the
        // stop.
        cancelScheduledTask();
        BluetoothScoManager scoManager = App.getInstance().getSystemBluetoothManager();
        if (scoManager != null) {
            scoManager.stopAudio();
        }
        if (isPureBleDevice()) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService("audio");
            if (audioManager != null) {
                try {
                    // SCO is only turned off when it is on; mode and speakerphone are reset in
                    // every case.
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    Log.d(TAG, "\u97f3\u9891\u72b6\u6001\u5df2\u6062\u590d\u6b63\u5e38\u6a21\u5f0f\uff08\u7eafBLE\u8bbe\u5907\uff09");
                } catch (Exception e) {
                    androidx.recyclerview.widget.r_2.m(e,
                            new StringBuilder("\u6062\u590d\u97f3\u9891\u72b6\u6001\u5931\u8d25: "), TAG);
                }
            }
        }
        // returnToIdle runs synchronously. The VoiceStateTask is posted to the view's message
        // queue and runs after this method returns.
        returnToIdle("\u7528\u6237\u624b\u52a8\u505c\u6b62TTS");
        post(new VoiceStateTask(this, 2));
    }

    /**
     * Resolves one utterance into at most one device action. All scores are computed up front,
     * then checked in priority order, and the first branch that applies returns. An unrecognized
     * utterance and a thrown exception both fall through to scheduleStatusClear at the end.
     */
    public final void executeHumidifierCommand(String asrResult, String aiResponse) {
        String level;
        TextView textViewSetText = this.hintText2;
        TextView textViewSetText2 = this.statusText;
        Log.d(TAG, "\u6267\u884c\u6c34\u6876\u6307\u4ee4: " + asrResult);
        HumidifierGattHandler humidifier = App.getInstance().getHumidifierDeviceManager();
        // Without a connected device nothing is matched or written, and both TextViews show the
        // not-connected messages.
        if (humidifier == null) {
            this.captureMode = 3;
            textViewSetText.setText("\u6c34\u6876\u672a\u8fde\u63a5");
            textViewSetText.invalidate();
            textViewSetText2.setText("\u8bf7\u5148\u8fde\u63a5\u6c34\u6876\u8bbe\u5907");
            scheduleStatusClear();
            return;
        }
        this.captureMode = 3;
        // Every matchCommand call sees the same two inputs, so one utterance can match several
        // tables at once; the checks below choose between them.
        CommandResult powerOnResult = matchCommand(asrResult, aiResponse, powerOnKeywords, this.gear1Matcher, "\u6c34\u6876\u5f00\u673a");
        CommandResult powerOffResult = matchCommand(asrResult, aiResponse, powerOffKeywords, this.displayController, "\u6c34\u6876\u5173\u673a");
        CommandResult gear1Result = matchCommand(asrResult, aiResponse, errorReplies, this.activityController, "\u6c34\u6876\u4e00\u6863");
        CommandResult gear2Result = matchCommand(asrResult, aiResponse, confirmReplies, this.cancelMatcher, "\u6c34\u6876\u4e8c\u6863");
        CommandResult gear3Result = matchCommand(asrResult, aiResponse, cancelWords, this.switchMatcher, "\u6c34\u6876\u4e09\u6863");
        CommandResult nextGearResult = matchCommand(asrResult, aiResponse, nextGearKeywords, this.recognizePref, "\u6c34\u6876\u5207\u6362\u6863\u4f4d");
        CommandResult uvOnResult = matchCommand(asrResult, aiResponse, uvOnKeywords, this.batteryController, "\u6c34\u6876UV\u706f\u5f00\u542f");
        CommandResult uvOffResult = matchCommand(asrResult, aiResponse, uvOffKeywords, this.photoMatcher, "\u6c34\u6876UV\u706f\u5173\u95ed");
        // The log shows each score, tagged exact or fuzzy, for checking which table won.
        StringBuilder scoreLog = new StringBuilder();
        scoreLog.append("\u6c34\u6876\u6307\u4ee4\u8bc4\u5206: powerOn=").append(powerOnResult.score).append(powerOnResult.exact ? "(exact)" : (powerOnResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | powerOff=").append(powerOffResult.score).append(powerOffResult.exact ? "(exact)" : (powerOffResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | gear1=").append(gear1Result.score).append(gear1Result.exact ? "(exact)" : (gear1Result.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | gear2=").append(gear2Result.score).append(gear2Result.exact ? "(exact)" : (gear2Result.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | gear3=").append(gear3Result.score).append(gear3Result.exact ? "(exact)" : (gear3Result.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | switch=").append(nextGearResult.score).append(nextGearResult.exact ? "(exact)" : (nextGearResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | uvOn=").append(uvOnResult.score).append(uvOnResult.exact ? "(exact)" : (uvOnResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | uvOff=").append(uvOffResult.score);
        AppLog.AppLogger.d(scoreLog, uvOffResult.exact ? "(exact)" : (uvOffResult.fuzzy ? "(fuzzy)" : ""), TAG);
        // Pick the matched gear with the highest score
        float bestScore = 0.0f;
        // bestGear 0 means no gear matched. Gear one needs a score above zero. Gears two and three
        // need a score strictly above the current best, so ties go to the lower gear.
        int bestGear = 0;
        if (gear1Result.matched && gear1Result.score > 0.0f) {
            bestScore = gear1Result.score;
            bestGear = 1;
        }
        if (gear2Result.matched && gear2Result.score > bestScore) {
            bestScore = gear2Result.score;
            bestGear = 2;
        }
        if (gear3Result.matched && gear3Result.score > bestScore) {
            bestScore = gear3Result.score;
            bestGear = 3;
        }
        // Exactness is read from whichever gear won, not from any gear.
        boolean bestGearExact = (bestGear == 1 && gear1Result.exact) || (bestGear == 2 && gear2Result.exact) || (bestGear == 3 && gear3Result.exact);
        try {
            boolean inBucketPage = App.getInstance().getCurrentActivity() instanceof BucketActivity;
            // A gear command wins when it is exact, the bucket page is open, or it clearly outscores power-on
            boolean gearCommandWins = bestGear > 0 && (bestGearExact || inBucketPage || bestScore >= powerOnResult.score + 0.08f);
            // An exact power-on match plus a winning gear sends the power opcode first and then
            // the gear opcode, so the device is on before the gear is set.
            if (gearCommandWins && powerOnResult.exact) {
                // The duplicate key includes the gear number, so switching to a different gear
                // soon after is not suppressed by this key.
                if (!isDuplicateCommand(1800L, "bucket_power_on_gear_" + bestGear)) {
                    humidifier.writeCommand((byte) 7, new byte[]{0});
                    if (bestGear == 1) {
                        humidifier.writeCommand((byte) 4, new byte[]{0});
                    } else if (bestGear == 2) {
                        humidifier.writeCommand((byte) 5, new byte[]{0});
                    } else if (bestGear == 3) {
                        humidifier.writeCommand((byte) 6, new byte[]{0});
                    }
                    String gearName = bestGear + "\u6863";
                    textViewSetText.setText("\u5df2\u5f00\u673a\u5e76\u5207\u6362\u5230" + gearName);
                    textViewSetText2.setText("\u6c34\u6876\u5df2\u5f00\u673a\u5e76\u5207\u6362\u5230" + gearName);
                    textViewSetText.invalidate();
                    routeTtsOutput("\u5df2\u5f00\u673a\u5e76\u5207\u6362\u5230" + gearName);
                    sendBucketVoiceBroadcast("power_on");
                    StringBuilder sbAppend3 = new StringBuilder();
                    // Maps 1, 2 and 3 to gear_1, gear_2 and gear_3; the broadcast follows the
                    // power_on one.
                    if (bestGear != 1) {
                        level = bestGear == 2 ? "gear_2" : "gear_3";
                    } else {
                        level = "gear_1";
                    }
                    sendBucketVoiceBroadcast(sbAppend3.append(level).toString());
                }
                scheduleStatusClear();
                return;
            }
            // Plain gear change with no power opcode; the stored power state is not updated.
            if (gearCommandWins) {
                if (!isDuplicateCommand(1800L, "bucket_gear_" + bestGear)) {
                    if (bestGear == 1) {
                        humidifier.writeCommand((byte) 4, new byte[]{0});
                    } else if (bestGear == 2) {
                        humidifier.writeCommand((byte) 5, new byte[]{0});
                    } else if (bestGear == 3) {
                        humidifier.writeCommand((byte) 6, new byte[]{0});
                    }
                    String gearName2 = bestGear + "\u6863";
                    textViewSetText.setText("\u5df2\u5207\u6362\u5230" + gearName2);
                    textViewSetText2.setText("\u6c34\u6876\u5df2\u5207\u6362\u5230" + gearName2);
                    textViewSetText.invalidate();
                    routeTtsOutput("\u5df2\u5207\u6362\u5230" + gearName2);
                    StringBuilder sbAppend4 = new StringBuilder();
                    if (bestGear != 1) {
                        level = bestGear == 2 ? "gear_2" : "gear_3";
                    } else {
                        level = "gear_1";
                    }
                    sendBucketVoiceBroadcast(sbAppend4.append(level).toString());
                }
                scheduleStatusClear();
                return;
            }
            boolean uvOnDetected = uvOnResult.matched;
            boolean uvOffDetected = uvOffResult.matched;
            if (uvOnDetected || uvOffDetected) {
                // Both UV tables can match. UV-on wins when it is exact or when UV-off is absent.
                // Otherwise it must lead by 0.08, so 0.80 against 0.75 goes to UV-off.
                boolean uvOnWins = uvOnDetected && (!uvOffDetected || uvOnResult.exact || uvOnResult.score >= uvOffResult.score + 0.08f);
                boolean uvOffWins = uvOffDetected && !uvOnWins;
                // Stored state decides which bytes to send, because the same opcode is written for
                // both UV on and UV off.
                SharedPreferences state = getContext().getSharedPreferences("bucket_voice_state", 0);
                boolean uvAlreadyOn = state.getBoolean("bucket_uv_on", false);
                boolean powerAlreadyOn = state.getBoolean("bucket_power_on", false);
                SharedPreferences.Editor e = state.edit();
                if (uvOnWins) {
                    // A duplicate still reaches scheduleStatusClear, so the status text clears as
                    // usual.
                    if (isDuplicateCommand(1800L, "bucket_uv_on")) {
                        scheduleStatusClear();
                        return;
                    }
                    // Power is only sent when the stored flag says it is off, and UV only when the
                    // stored flag says it is off. Both flags are then written as true.
                    if (!powerAlreadyOn) {
                        humidifier.writeCommand((byte) 7, new byte[]{0});
                        sendBucketVoiceBroadcast("power_on");
                    }
                    if (!uvAlreadyOn) {
                        humidifier.writeCommand((byte) 10, new byte[]{0});
                    }
                    e.putBoolean("bucket_power_on", true).putBoolean("bucket_uv_on", true).apply();
                    textViewSetText.setText("UV\u706f\u5df2\u5f00\u542f");
                    textViewSetText2.setText("\u6c34\u6876UV\u706f\u5df2\u5f00\u542f");
                    textViewSetText.invalidate();
                    routeTtsOutput("UV\u706f\u5df2\u5f00\u542f");
                    sendBucketVoiceBroadcast("uv_on");
                    scheduleStatusClear();
                    return;
                }
                if (uvOffWins) {
                    if (isDuplicateCommand(1800L, "bucket_uv_off")) {
                        scheduleStatusClear();
                        return;
                    }
                    // The UV opcode is sent only if UV is stored as on; the flag is cleared either
                    // way.
                    if (uvAlreadyOn) {
                        humidifier.writeCommand((byte) 10, new byte[]{0});
                    }
                    e.putBoolean("bucket_uv_on", false).apply();
                    textViewSetText.setText("UV\u706f\u5df2\u5173\u95ed");
                    textViewSetText2.setText("\u6c34\u6876UV\u706f\u5df2\u5173\u95ed");
                    textViewSetText.invalidate();
                    routeTtsOutput("UV\u706f\u5df2\u5173\u95ed");
                    sendBucketVoiceBroadcast("uv_off");
                    scheduleStatusClear();
                    return;
                }
            }
            // Reached only when no gear won and no UV table matched. Ties between power-on and
            // power-off go to power-on, and neither branch updates the stored power flag.
            if (powerOnResult.matched && powerOnResult.score >= powerOffResult.score) {
                if (isDuplicateCommand(1800L, "bucket_power_on")) {
                    scheduleStatusClear();
                    return;
                }
                humidifier.writeCommand((byte) 7, new byte[]{0});
                textViewSetText.setText("\u6c34\u6876\u5df2\u5f00\u673a");
                textViewSetText2.setText("\u6c34\u6876\u5df2\u5f00\u673a");
                textViewSetText.invalidate();
                routeTtsOutput("\u5df2\u5f00\u673a");
                sendBucketVoiceBroadcast("power_on");
                scheduleStatusClear();
                return;
            }
            if (powerOffResult.matched) {
                if (isDuplicateCommand(1800L, "bucket_power_off")) {
                    scheduleStatusClear();
                    return;
                }
                humidifier.writeCommand((byte) 8, new byte[]{0});
                textViewSetText.setText("\u6c34\u6876\u5df2\u5173\u673a");
                textViewSetText2.setText("\u6c34\u6876\u5df2\u5173\u673a");
                textViewSetText.invalidate();
                routeTtsOutput("\u5df2\u5173\u673a");
                sendBucketVoiceBroadcast("power_off");
                scheduleStatusClear();
                return;
            }
            // Lowest priority, so an utterance that also matches power or UV never steps the gear.
            boolean nextGearDetected = nextGearResult.matched;
            if (nextGearDetected) {
                if (isDuplicateCommand(1800L, "bucket_gear_next")) {
                    scheduleStatusClear();
                    return;
                }
                SharedPreferences state2 = getContext().getSharedPreferences("bucket_voice_state", 0);
                // Reads the last gear this path stored, defaulting to 0 when none was saved.
                int current = state2.getInt("bucket_gear", 0);
                // Cycles 1 to 2 to 3 and back to 1. A stored 0 or 3 gives 1, 1 gives 2, and 2
                // gives 3.
                int next = (current % 3) + 1;
                if (next == 1) {
                    humidifier.writeCommand((byte) 4, new byte[]{0});
                } else if (next == 2) {
                    humidifier.writeCommand((byte) 5, new byte[]{0});
                } else if (next == 3) {
                    humidifier.writeCommand((byte) 6, new byte[]{0});
                }
                // Only this path writes bucket_gear. Direct gear commands leave it as it was, so
                // the next step starts from the last value stored here.
                state2.edit().putInt("bucket_gear", next).apply();
                textViewSetText.setText("\u5df2\u5207\u6362" + next + "\u6863");
                textViewSetText2.setText("\u6c34\u6876\u5df2\u5207\u6362" + next + "\u6863");
                textViewSetText.invalidate();
                routeTtsOutput("\u5df2\u5207\u6362" + next + "\u6863");
                sendBucketVoiceBroadcast("gear_next");
                scheduleStatusClear();
                return;
            }
            // No action matched, so only the hint is set, with no speech and no broadcast.
            textViewSetText.setText("\u672a\u8bc6\u522b\u5230\u6c34\u6876\u6307\u4ee4");
            textViewSetText.invalidate();
        } catch (Exception e2) {
            // Any exception from the device writes or preferences ends here. The failure is logged
            // and spoken, and the method still clears the status below.
            com.baidu.mapapi.map.f_2.u(e2, new StringBuilder("\u6267\u884c\u6c34\u6876\u6307\u4ee4\u5931\u8d25: "), TAG, e2);
            textViewSetText.setText("\u6c34\u6876\u63a7\u5236\u5931\u8d25");
            textViewSetText.invalidate();
            routeTtsOutput("\u6267\u884c\u5931\u8d25");
        }
        // Reached after no match or after a failure; every other path clears the status and
        // returns earlier.
        scheduleStatusClear();
    }
}
