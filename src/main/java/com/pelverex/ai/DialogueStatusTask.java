/*
 * Applies dialogue-translation status messages to DialogueTranslationActivity, reached through the
 * DispatchingReceiver's target. Mode 0 applies a gate-status or threshold message, and any other
 * mode reacts to a connection failure. It touches views and shows toasts, so it runs as a posted
 * Runnable.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import app.receiver.DispatchingReceiver;
import com.pelverex.ai.util.AppUtils;

/** 双人对话：门控状态更新、连接失败处理 Runnable */
public final class DialogueStatusTask implements Runnable {
    public final int mode;
    public final DispatchingReceiver holder;
    public final String message;
    public DialogueStatusTask(DispatchingReceiver h, String msg, int m) { mode = m; holder = h; message = msg; }
    @Override public final void run() {
        switch (mode) {
            case 0: {
                DialogueTranslationActivity d = (DialogueTranslationActivity) holder.target;
                // Ignored when the status view is missing or the activity's device kind is not 9, so
                // updates arriving in other states change nothing.
                if (d.statusView == null || d.deviceKind != 9) { return; }
                String st = message;
                if (st != null) {
                    // Messages starting with "threshold:" update the threshold text, and anything
                    // else becomes the gate state. Both paths then refresh the gate view; a null
                    // message changes nothing.
                    if (st.startsWith("threshold:")) { d.statusSuffix = androidx.recyclerview.widget.TextHelpers.c(10, st, new StringBuilder(" · 阈值 ")); d.updateStatus();
                    } else { d.statusKey = st; Log.d("DialogueTranslationActivity", "门控状态: " + st); d.updateStatus(); }
                } break;
            }
            default: {
                DialogueTranslationActivity d = (DialogueTranslationActivity) holder.target;
                // 23 is the length of "LANGUAGE_NOT_SUPPORTED:", so only the text after the prefix
                // is shown; "LANGUAGE_NOT_SUPPORTED:xx" displays "xx".
                if (message != null && message.startsWith("LANGUAGE_NOT_SUPPORTED:")) { Toast.makeText(d, message.substring(23), Toast.LENGTH_LONG).show();
                } else if (!AppUtils.isNetworkAvailable(d)) { AppUtils.ensureNetworkConnected(d);
                } else { Toast.makeText(d, "翻译服务异常，正在自动恢复...", Toast.LENGTH_SHORT).show(); } break;
            }
        }
    }
}
