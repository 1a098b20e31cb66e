/*
 * Runs one of two network checks on the speaking-practice activity that is reached through
 * target.target. Kind 0 runs when connectivity may be lost: it sets pendingNetworkResume, asks for
 * a connection, shows a status and clears listening. Any other kind only shows a resume prompt,
 * and only if that pending flag is set and the activity is idle.
 */
package com.pelverex.ai;

import com.pelverex.ai.util.AppUtils;

/**
 * Network checks for SpeakingPracticeActivity: kind 0 pauses the conversation while offline,
 * any other kind tells the user that the network is back.
 */
public final class NetworkRecoveryTask implements Runnable {

    public final int kind;
    public final NetworkStateCallback target;

    public NetworkRecoveryTask(NetworkStateCallback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SpeakingPracticeActivity a8 = (SpeakingPracticeActivity) target.target;
                // When the network is up, kind 0 changes nothing.
                if (!AppUtils.isNetworkAvailable(a8)) {
                    a8.pendingNetworkResume = true;
                    AppUtils.ensureNetworkConnected(a8);
                    a8.setStatus("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u8054\u7f51\u540e\u8f7b\u89e6\u7ee7\u7eed");
                    a8.listening = false;
                }
                break;
            }
            default: {
                SpeakingPracticeActivity a8 = (SpeakingPracticeActivity) target.target;
                // The prompt appears only while nothing is active (not listening, not awaiting a
                // reply, no media player). The pending flag is not cleared here, so a repeated run
                // shows the prompt again.
                if (a8.pendingNetworkResume && !a8.listening && !a8.awaitingReply && a8.mediaPlayer == null) {
                    a8.setStatus("\u7f51\u7edc\u5df2\u6062\u590d\uff0c\u8f7b\u89e6\u8fd9\u91cc\u7ee7\u7eed\u5bf9\u8bdd");
                }
                break;
            }
        }
    }
}
