/*
 * Runnable that writes one error-level log line, with the tag and a fixed prefix chosen by mode
 * and the stored message appended. Mode 0 logs under the SimultaneousInterpretationActivity tag.
 * Mode 1 and any other value log under SpeakDoubleActivity, each with its own prefix.
 */
package com.pelverex.ai;

import android.util.Log;

public final class ErrorLogRunnable implements Runnable {
    public final int mode;
    public final String message;

    public ErrorLogRunnable(String str, int i10) {
        this.mode = i10;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // The message is concatenated as-is, so a null message is logged as the text null.
                Log.e("SimultaneousInterpretationActivity", "\u52a0\u8f7d\u623f\u95f4\u6210\u5458\u5931\u8d25: " + this.message);
                return;
            case 1:
                Log.e("SpeakDoubleActivity", "\u521b\u5efa\u623f\u95f4\u5931\u8d25: " + this.message);
                return;
            default:
                Log.e("SpeakDoubleActivity", "\u52a0\u5165\u8bed\u97f3\u623f\u95f4\u5931\u8d25: " + this.message);
                return;
        }
    }
}
