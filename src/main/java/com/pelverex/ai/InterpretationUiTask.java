/*
 * Runnable that performs one of several UI updates on SimultaneousInterpretationActivity, chosen
 * by kind. Kind 0 refreshes the translate toggle from isTranslating. Kind 1 redraws the panels for
 * the current invite state and starts translation once interpreting begins. Kind 2 only logs the
 * room WebSocket's connection flag, and kind 3 asks the activity to play the next speech. Any
 * other value enables or dims the waiting panel depending on whether a room id exists.
 */
package com.pelverex.ai;

import android.view.View;
import android.util.Log;

import com.pelverex.ai.service.RoomWebSocketManager;

import refreshReviews.MessageCodeMapper;

public final class InterpretationUiTask implements Runnable {
    public final int kind;
    public final SimultaneousInterpretationActivity activity;

    public InterpretationUiTask(SimultaneousInterpretationActivity simultaneousInterpretationActivity, int n) {
        this.kind = n;
        this.activity = simultaneousInterpretationActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = this.activity;
                int n = simultaneousInterpretationActivity.translating ? R.drawable.ic_translate_toggle : R.drawable.ic_translate_toggle;
                // The label is read from isTranslating when the task runs, so it must run after
                // the flag changes to show the new state.
                simultaneousInterpretationActivity.statusText.setText(simultaneousInterpretationActivity.translating ? "\u505c\u6b62\u7ffb\u8bd1" : "\u5f00\u59cb\u7ffb\u8bd1");
                simultaneousInterpretationActivity.friendLayout.setBackgroundResource(n);
                return;
            }
            case 1: {
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = this.activity;
                // Exits early while the time label is unbound, leaving both panels untouched.
                if (simultaneousInterpretationActivity.timeText == null) return;
                // 0: waiting for an invite, 1: invite sent, 2: interpreting
                int n = MessageCodeMapper.ordinalOf(simultaneousInterpretationActivity.mode);
                // State 0 shows the waiting panel, hides the connecting one, then lets the
                // activity recompute the waiting panel's own enabled state.
                if (n == 0) {
                    simultaneousInterpretationActivity.timeText.setText("\u7b49\u5f85\u9080\u8bf7");
                    simultaneousInterpretationActivity.timeText.setTextColor(simultaneousInterpretationActivity.getColor(R.color.score_fair_text));
                    simultaneousInterpretationActivity.waitingLayout.setVisibility(View.VISIBLE);
                    simultaneousInterpretationActivity.connectingLayout.setVisibility(View.GONE);
                    simultaneousInterpretationActivity.refreshViewState();
                    return;
                }
                // State 1 swaps to the connecting panel; its button label is set only when
                // connectingText is bound.
                if (n == 1) {
                    simultaneousInterpretationActivity.timeText.setText("\u9080\u8bf7\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7...");
                    simultaneousInterpretationActivity.timeText.setTextColor(simultaneousInterpretationActivity.getColor(R.color.brand_accent));
                    simultaneousInterpretationActivity.waitingLayout.setVisibility(View.GONE);
                    simultaneousInterpretationActivity.connectingLayout.setVisibility(View.VISIBLE);
                    if (simultaneousInterpretationActivity.connectingText == null) return;
                    simultaneousInterpretationActivity.connectingText.setText("\u53d6\u6d88\u9080\u8bf7");
                    return;
                }
                // Indices other than 0, 1 and 2 change nothing.
                if (n != 2) return;
                simultaneousInterpretationActivity.timeText.setText("\u540c\u58f0\u4f20\u8bd1\u4e2d");
                simultaneousInterpretationActivity.timeText.setTextColor(simultaneousInterpretationActivity.getColor(R.color.score_good_text));
                simultaneousInterpretationActivity.waitingLayout.setVisibility(View.GONE);
                simultaneousInterpretationActivity.connectingLayout.setVisibility(View.VISIBLE);
                if (simultaneousInterpretationActivity.connectingText != null) {
                    simultaneousInterpretationActivity.connectingText.setText("\u65ad\u5f00");
                }
                // Translation is started only when isTranslating is still false, so repeated runs
                // in state 2 don't restart it.
                if (simultaneousInterpretationActivity.translating) return;
                simultaneousInterpretationActivity.startTranslation();
                return;
            }
            case 2: {
                RoomWebSocketManager roomWebSocketManager = this.activity.webSocketClient;
                if (roomWebSocketManager == null) return;
                // A disconnected socket is logged as an error here, but no reconnect is attempted.
                boolean connected = roomWebSocketManager.connected;
                Log.d("SimultaneousInterpretationActivity", "\u623f\u95f4WebSocket\u8fde\u63a5\u72b6\u6001\u68c0\u67e5: " + (connected ? "\u5df2\u8fde\u63a5" : "\u672a\u8fde\u63a5"));
                if (!connected) {
                    Log.e("SimultaneousInterpretationActivity", "\u623f\u95f4WebSocket\u8fde\u63a5\u5931\u8d25\uff0c\u53ef\u80fd\u9700\u8981\u91cd\u65b0\u8fde\u63a5");
                }
                return;
            }
            case 3: {
                this.activity.playNextSpeech();
                return;
            }
        }
        // Default kind: the waiting panel is clickable and fully opaque only with a non-null,
        // non-empty roomId; otherwise it is disabled at half alpha.
        SimultaneousInterpretationActivity simultaneousInterpretationActivity = this.activity;
        String string2 = simultaneousInterpretationActivity.roomId;
        boolean enabled = string2 != null && !string2.isEmpty();
        simultaneousInterpretationActivity.waitingLayout.setEnabled(enabled);
        simultaneousInterpretationActivity.waitingLayout.setAlpha(enabled ? 1.0f : 0.5f);
        if (simultaneousInterpretationActivity.waitingTitleText == null) return;
        // creatingRoom takes priority over room availability when choosing the title.
        string2 = simultaneousInterpretationActivity.creatingRoom ? "\u6b63\u5728\u521b\u5efa\u623f\u95f4..." : (enabled ? "\u9080\u8bf7\u52a0\u5165" : "\u7b49\u5f85\u623f\u95f4\u5c31\u7eea...");
        simultaneousInterpretationActivity.waitingTitleText.setText(string2);
    }
}
