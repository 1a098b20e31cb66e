/*
 * Drives a countdown with one-second ticks for several screens, chosen by the code passed in. Code
 * 0 is password change, 1 is login, 3 is register, and any other value is WeChat phone binding;
 * each shows a "seconds until resend" label on its send-code view and re-enables it with its
 * caption when time runs out. Code 2 belongs to MainActivity and can run for any length through
 * the second constructor. target is cast according to the code, so code and activity must match or
 * a ClassCastException follows.
 */
package com.pelverex.ai;

import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.appcompat.app.BaseActivity;

import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.VoiceWakeForegroundService;

public final class VerificationCountdown extends CountDownTimer {
    public final int action;
    public final BaseActivity target;

    public VerificationCountdown(BaseActivity baseActivity, int i) {
        // Sixty seconds in total, ticking every second.
        super(60000L, 1000L);
        this.action = i;
        this.target = baseActivity;
    }

    @Override
    public final void onFinish() {
        switch (this.action) {
            case 0:
                ChangingPasswordActivity changingPasswordActivity = (ChangingPasswordActivity) this.target;
                TextView textView = changingPasswordActivity.sendCodeTextView;
                // Only the password-change and register branches check their view for null; login
                // and WeChat binding assume the view is set.
                if (textView != null) {
                    textView.setEnabled(true);
                    changingPasswordActivity.sendCodeTextView.setText("发送验证码");
                    return;
                }
                return;
            case 1:
                LoginActivity loginActivity = (LoginActivity) this.target;
                loginActivity.policyLink.setEnabled(true);
                loginActivity.policyLink.setText("发送验证码");
                return;
            case 2:
                // On finish, MainActivity's countdown-finish handler always runs.
                MainActivity.invokeFinishAzureManualCountdown((MainActivity) this.target);
                return;
            case 3:
                RegisterActivity registerActivity = (RegisterActivity) this.target;
                TextView textView2 = registerActivity.sendCodeView;
                if (textView2 != null) {
                    textView2.setEnabled(true);
                    registerActivity.sendCodeView.setText("发送验证码");
                    return;
                }
                return;
            default:
                WeChatBindPhoneActivity weChatBindPhoneActivity = (WeChatBindPhoneActivity) this.target;
                weChatBindPhoneActivity.cancelButton.setEnabled(true);
                weChatBindPhoneActivity.cancelButton.setText("发送验证码");
                return;
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        switch (this.action) {
            case 0:
                TextView textView = ((ChangingPasswordActivity) this.target).sendCodeTextView;
                if (textView != null) {
                    // Integer division floors the seconds: for example, 59400 ms left shows 59.
                    textView.setText((millisUntilFinished / 1000) + "秒后重发");
                    return;
                }
                return;
            case 1:
                ((LoginActivity) this.target).policyLink.setText((millisUntilFinished / 1000) + "秒后重发");
                return;
            case 2:
                HybridSpeechRecognitionManager hybridSpeechRecognitionManager = VoiceWakeForegroundService.sSharedRecognizer;
                // On every tick, the MainActivity handler is called unless the shared recognizer
                // exists and has a switch scheduled, so nothing happens on those ticks while a
                // switch is pending.
                if (hybridSpeechRecognitionManager == null || !hybridSpeechRecognitionManager.switchScheduled) {
                    MainActivity.invokeFinishAzureManualCountdown((MainActivity) this.target);
                    return;
                }
                return;
            case 3:
                TextView textView2 = ((RegisterActivity) this.target).sendCodeView;
                if (textView2 != null) {
                    textView2.setText((millisUntilFinished / 1000) + "秒后重发");
                    return;
                }
                return;
            default:
                ((WeChatBindPhoneActivity) this.target).cancelButton.setText((millisUntilFinished / 1000) + "秒后重发");
                return;
        }
    }

    /**
     * Always uses code 2, with a duration chosen by the caller and one-second ticks.
     */
    public VerificationCountdown(MainActivity mainActivity, long millisInFuture) {
        super(millisInFuture, 1000);
        this.action = 2;
        this.target = mainActivity;
    }
}
