/*
 * The project's own small Runnable (not part of androidx.emoji2): kind 1 is BleCommandSender's
 * send-timeout fallback, which resets a send that got no answer within SEND_TIMEOUT_MS.
 */
package androidx.emoji2.text;

import com.pelverex.ai.service.BleCommandSender;

public final class SendTimeoutRunnable implements Runnable {
    public final int kind;

    public SendTimeoutRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
            default:
                BleCommandSender.recoverStuckSend("send_timeout");
                return;
        }
    }
}
