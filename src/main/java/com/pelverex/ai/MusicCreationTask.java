/*
 * Runs one UI action on the music creation screen, chosen by mode: 0 updates state, 1 shows the
 * privacy hint, 2 scrolls to the top, 3 scrolls to an anchor view, 4 starts voice input, and any
 * other value releases the microphone lease. Voice input uses static fields in VoiceInputHelper.
 * Its isIdle flag allows one recognition session at a time, and a 15 second timeout ends the
 * session.
 */
package com.pelverex.ai;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.widget.NestedScrollView;

import com.pelverex.ai.service.AzureSpeechRecognizer;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.VoiceWakeGuard;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.VoiceInputHelper;

/* 音乐创作页面的界面任务：滚动、提示和语音输入 */
public final class MusicCreationTask implements Runnable {
    public final int mode;
    public final MusicCreationActivity activity;

    public MusicCreationTask(MusicCreationActivity musicCreationActivity, int i) {
        this.mode = i;
        this.activity = musicCreationActivity;
    }

    private final void runUpdate() {
        MusicCreationActivity musicCreationActivity = this.activity;
        int i = MusicCreationActivity.INIT_CODE;
        musicCreationActivity.updateState();
    }

    private final void releaseMic() {
        MusicCreationActivity musicCreationActivity = this.activity;
        int i = MusicCreationActivity.INIT_CODE;
        // Only the lease flag on the VoiceWakeGuard singleton changes; the activity is not
        // touched.
        VoiceWakeGuard.getInstance().setMicLeased(false);
    }

    private final void startVoiceInput() {
        // Nothing happens while voice is disabled. If isIdle is already false, or RECORD_AUDIO is
        // not granted, recognition is skipped and the voice UI is reset. Only the started path
        // returns early and leaves the UI active.
        if (this.activity.voiceEnabled) {
            MusicCreationHolder musicCreationHolder = new MusicCreationHolder(this.activity);
            if (!VoiceInputHelper.isIdle.get()) {
                Log.d("VoiceInput", "上一次识别还没结束，忽略这次点击");
            } else if (compat.PermissionHelper.checkPermission(this.activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                // The shared fields are claimed before the recognizer starts, so a second tap sees
                // isIdle false and is ignored. pendingText is cleared so text from the last
                // session is not carried over.
                VoiceInputHelper.isIdle.set(false);
                VoiceInputHelper.pendingText = "";
                VoiceInputHelper.activeHolder = musicCreationHolder;
                VoiceInputHelper.activeActivity = this.activity;
                AzureSpeechRecognizer azureSpeechRecognizer = new AzureSpeechRecognizer(this.activity.getApplicationContext());
                VoiceInputHelper.currentSession = azureSpeechRecognizer;
                azureSpeechRecognizer.listener = new CallbackDispatcher3(azureSpeechRecognizer, 7);
                azureSpeechRecognizer.start2();
                // 识别超时后由 timeoutRunnable 收尾
                VoiceInputHelper.mainHandler.removeCallbacks(VoiceInputHelper.timeoutRunnable);
                VoiceInputHelper.mainHandler.postDelayed(VoiceInputHelper.timeoutRunnable, 15000L);
                return;
            } else {
                // Request code 10021 marks this request in the activity's permission result.
                // Recognition does not start here even if the user grants the permission, so the
                // user must tap the microphone again, as the message says.
                AppUtils.showPermissionRationale(this.activity, new String[]{"android.permission.RECORD_AUDIO"}, 10021, null);
                MusicCreationActivity musicCreationActivity = this.activity;
                int i = MusicCreationActivity.INIT_CODE;
                musicCreationActivity.setVoiceActive(false);
                musicCreationActivity.refreshVoiceUi();
                musicCreationActivity.showMessage("请先允许麦克风权限，然后再按一次麦克风");
            }
            this.activity.setVoiceActive(false);
            this.activity.refreshVoiceUi();
        }
    }

    private final void scrollToTop() {
        NestedScrollView nestedScrollView = this.activity.scrollView;
        nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), 0 - nestedScrollView.getScrollY());
    }

    private final void scrollToAnchor() {
        NestedScrollView nestedScrollView = this.activity.scrollView;
        // The target is 40 dp above the anchor's top, clamped at 0. For example, with a top of 100
        // px and dpToPx(40) returning 120, the result is max(0, -20) = 0.
        int max = Math.max(0, this.activity.anchorView.getTop() - this.activity.dpToPx(40));
        nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), max - nestedScrollView.getScrollY());
    }

    private final void showPrivacyHint() {
        MusicCreationActivity musicCreationActivity = this.activity;
        int i = MusicCreationActivity.INIT_CODE;
        musicCreationActivity.showMessage("需要同意隐私政策才能使用语音输入");
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                runUpdate();
                return;
            case 1:
                showPrivacyHint();
                return;
            case 2:
                scrollToTop();
                return;
            case 3:
                scrollToAnchor();
                return;
            case 4:
                startVoiceInput();
                return;
            default:
                releaseMic();
                return;
        }
    }
}
