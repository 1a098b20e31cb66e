/*
 * Applies one room event from a RoomEventListener to its SimultaneousInterpretationActivity,
 * chosen by an integer code. Code 0 shows a translation and may speak it, 1 handles a user
 * joining, 2 a user leaving, and any other code appends a remote message to a rolling hint log and
 * the session record. Depending on the code, text carries the translation, the user id or the
 * message. Cases 1 and 2 share targetUserId and mode, so the order in which they arrive decides
 * which peer the room view targets.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.TextView;

import com.pelverex.ai.model.InterpretationMessage;
import com.pelverex.ai.model.InterpretationSessionRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

import strings.StringUtil;

public final class InterpretationMessageTask implements Runnable {
    public final int action;
    public final RoomEventListener owner;
    public final String text;

    public InterpretationMessageTask(RoomEventListener roomEventListener, String str, int i) {
        this.action = i;
        this.owner = roomEventListener;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = this.owner.activity;
                TextView textView = simultaneousInterpretationActivity.targetText;
                String str = this.text;
                textView.setText(str);
                // The text is always shown, but it is queued for speech only when TTS is ready and
                // the text is non-empty.
                if (simultaneousInterpretationActivity.ttsReady && !str.isEmpty()) {
                    SimultaneousInterpretationActivity.enqueueSpeech(simultaneousInterpretationActivity, str, null);
                    return;
                }
                return;
            case 1:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity2 = this.owner.activity;
                // Both the join and leave paths re-subscribe to the current room before updating
                // the peer.
                simultaneousInterpretationActivity2.subscribeRoom(simultaneousInterpretationActivity2.roomId);
                String str2 = simultaneousInterpretationActivity2.targetUserId;
                String str3 = this.text;
                // The joining user becomes the target unless they already are.
                if (str2 == null || !str2.equals(str3)) {
                    simultaneousInterpretationActivity2.targetUserId = str3;
                }
                int i = simultaneousInterpretationActivity2.mode;
                // Only modes 1 and 2 move to mode 3 and redraw; any other mode is left unchanged.
                if (i == 2 || i == 1) {
                    simultaneousInterpretationActivity2.mode = 3;
                    simultaneousInterpretationActivity2.refreshRoomView();
                    return;
                }
                return;
            case 2:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity3 = this.owner.activity;
                simultaneousInterpretationActivity3.subscribeRoom(simultaneousInterpretationActivity3.roomId);
                String str4 = simultaneousInterpretationActivity3.targetUserId;
                String str5 = this.text;
                // text must not be null here, since equals is called on it. Only the departure of
                // the current target clears it, stops any running translation and drops back to
                // mode 1; other users leaving change nothing beyond the re-subscribe.
                if (str5.equals(str4)) {
                    simultaneousInterpretationActivity3.targetUserId = null;
                    if (simultaneousInterpretationActivity3.translating) {
                        simultaneousInterpretationActivity3.stopTranslation();
                    }
                    simultaneousInterpretationActivity3.mode = 1;
                    simultaneousInterpretationActivity3.refreshRoomView();
                    Log.w("SimultaneousInterpretationActivity", "对方已断开连接");
                    return;
                }
                return;
            default:
                RoomEventListener roomEventListener = this.owner;
                SimultaneousInterpretationActivity simultaneousInterpretationActivity4 = roomEventListener.activity;
                TextView textView2 = simultaneousInterpretationActivity4.hintText;
                // Without a hint view, the message is neither shown nor recorded in the session.
                if (textView2 != null) {
                    String charSequence = textView2.getText().toString();
                    String format = new SimpleDateFormat("HH:mm:ss").format(new Date());
                    String str6 = this.text;
                    String line = "[" + format + "] 对方: " + str6;
                    // An empty log starts with just the new line.
                    if (!charSequence.isEmpty()) {
                        String[] split = charSequence.split("\\n");
                        // Keep only the last nine lines before appending the new one.
                        if (split.length >= 10) {
                            StringBuilder sb = new StringBuilder();
                            // For example, with 12 lines, indices 3 to 11 are kept, each followed
                            // by a newline, and the new line makes ten. The length >= 0 check
                            // always passes because split.length is at least 10.
                            for (int length = split.length - 9; length < split.length; length++) {
                                if (length >= 0) {
                                    sb.append(split[length]);
                                    sb.append("\n");
                                }
                            }
                            line = sb.toString() + line;
                        } else {
                            // Below ten lines, the whole existing log is kept and the new line is
                            // added after a newline.
                            line = StringUtil.concat(charSequence, "\n", line);
                        }
                    }
                    simultaneousInterpretationActivity4.hintText.setText(line);
                    // InterpretationTask with code 3 is posted to the hint view so that it runs
                    // after this text change, on the view's thread.
                    simultaneousInterpretationActivity4.hintText.post(new SpeechStateTask(roomEventListener, 3));
                    InterpretationSessionRecord interpretationSessionRecord = simultaneousInterpretationActivity4.sessionRecord;
                    // Remote messages are recorded only while a session record exists. roomId is
                    // stored as roomId and previousRoomId as taskId, with no translated text.
                    if (interpretationSessionRecord != null) {
                        String str7 = simultaneousInterpretationActivity4.roomId;
                        String str8 = simultaneousInterpretationActivity4.previousRoomId;
                        InterpretationMessage interpretationMessage = new InterpretationMessage();
                        interpretationMessage.roomId = str7;
                        interpretationMessage.taskId = str8;
                        interpretationMessage.speakerRole = "remote";
                        interpretationMessage.originalText = str6;
                        interpretationMessage.translatedText = null;
                        interpretationMessage.source = "websocket";
                        interpretationSessionRecord.messages.add(interpretationMessage);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
