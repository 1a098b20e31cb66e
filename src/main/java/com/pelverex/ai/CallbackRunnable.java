/*
 * Runs one of four deferred actions selected by type, casting owner and three untyped arguments
 * differently in each case. Type 0 relays recognized speech to DialogueTranslationActivity, types
 * 1 and 2 are timeout fallbacks from system TTS to another speech path in VoiceCommandView, and
 * any other type closes a submenu before performing a menu item's action. The boolean[] arguments
 * are single-element flags shared with the code that scheduled the task, so a timeout and the
 * normal path do not both act.
 */
package com.pelverex.ai;

import android.media.AudioManager;
import android.util.Log;

import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.view.VoiceCommandView;

import java.io.File;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import menu.CascadingPopup;
import menu.ShownMenu;

public final class CallbackRunnable implements Runnable {
    public final int type;
    public final Object owner;
    public final Object arg2;
    public final Object arg3;
    public final Object arg1;

    /**
     * The arguments must fit the casts in run for the given type; a mismatch fails only when run
     * executes.
     */
    public CallbackRunnable(Object owner, Object arg1, Object arg2, Object arg3, int type) {
        this.type = type;
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    // Falls back to Azure TTS when the system TTS has not started in time
    public CallbackRunnable(VoiceCommandView view, boolean[] started, boolean[] switched, String text) {
        this.type = 2;
        this.owner = view;
        this.arg2 = started;
        this.arg3 = switched;
        this.arg1 = text;
    }

    @Override
    public final void run() {
        Object arg3 = this.arg3;
        Object arg2 = this.arg2;
        Object owner = this.owner;
        Object arg1 = this.arg1;
        switch (type) {
            case 0: {
                DialogueSocketListener listener = (DialogueSocketListener) owner;
                // The text is passed on only when it is non-empty, but the transcript line built
                // from arg2 and arg3 is always appended.
                String text = (String) arg1;
                if (text != null && !text.isEmpty()) {
                    DialogueTranslationActivity.enqueueSpeech(listener.activity, text);
                }
                String message = "收到语音: " + (String) arg2 + ": " + (String) arg3;
                DialogueTranslationActivity activity = listener.activity;
                TranscriptAppendTask appendTask = new TranscriptAppendTask(activity, message, 1);
                activity.runOnUiThread(appendTask);
                return;
            }
            case 1: {
                boolean[] done = (boolean[]) arg1;
                // done[0] is checked and then set, so this timeout acts at most once: it stops
                // TTS, deletes the partial output file if present and runs the fallback held in
                // arg3.
                if (!done[0]) {
                    done[0] = true;
                    Log.w("DraggableComponent", "本地TTS合成超时(3s)，回退Azure");
                    ((VoiceCommandView) owner).tts.stop();
                    File file = (File) arg2;
                    if (file.exists()) {
                        file.delete();
                    }
                    ((Runnable) arg3).run();
                }
                return;
            }
            case 2:
                // arg2 holds the started flag; the switch is recorded in arg3's flag before Azure
                // speech begins.
                if (!((boolean[]) arg2)[0]) {
                    Log.w("DraggableComponent", "系统TTS未在800ms内启动，切换Azure TTS");
                    VoiceCommandView view = (VoiceCommandView) owner;
                    view.tts.stop();
                    if (VoiceCommandView.isNotKindOneTwoEight()) {
                        VoiceCommandView.forceSpeakerRoute((AudioManager) view.getContext().getSystemService("audio"));
                    }
                    ((boolean[]) arg3)[0] = true;
                    view.speakAzureTts((String) arg1);
                }
                return;
            default: {
                ShownMenu info = (ShownMenu) arg1;
                if (info != null) {
                    MultiRoleCallback callback = (MultiRoleCallback) owner;
                    ((CascadingPopup) callback.target).closingSubmenu = true;
                    info.menu.close(false);
                    ((CascadingPopup) callback.target).closingSubmenu = false;
                }
                MenuItem item = (MenuItem) arg2;
                // The action is performed only for an enabled item that has a submenu, and arg2
                // must not be null.
                if (item.isEnabled() && item.hasSubMenu()) {
                    ((MenuBuilder) arg3).performItemAction(item, null, 4);
                }
                return;
            }
        }
    }
}
