/*
 * Stores each room's chat history as one Gson JSON list under its key in the kefu_history
 * SharedPreferences file, capped at the newest 300 messages. saveMessage and updateMessage each
 * load the whole list, change it and write it back. Both are synchronized on the class, so those
 * read-modify-write steps cannot interleave with each other or with loadMessages. writeMessages is
 * not synchronized itself.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.ChatMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class KefuHistoryStore {
    public static final Gson gson = new Gson();
    /**
     * A full generic type token, so Gson builds ChatMessage objects rather than maps of fields.
     */
    public static final Type historyType = new TypeToken<ArrayList<ChatMessage>>() { }.getType();

    public static synchronized void saveMessage(Context context, String roomKey, ChatMessage chatMsg) {
        // Each save deserialises and reserialises the whole list, up to 300 messages.
        ArrayList<ChatMessage> msgs = loadMessages(context, roomKey);

        // A message with a ws id replaces the newest stored entry that has the same id, searched
        // from the end. A message without one, or with an id not found, is appended.
        String idx = chatMsg.getWsId();
        if (!TextUtils.isEmpty(idx)) {
            int i;
            for (i = msgs.size() - 1; i >= 0; i--) {
                if (idx.equals(msgs.get(i).getWsId())) {
                    msgs.set(i, chatMsg);
                    writeMessages(context, roomKey, msgs);
                    return;
                }
            }
        }

        msgs.add(chatMsg);
        writeMessages(context, roomKey, msgs);
    }

    public static synchronized ArrayList<ChatMessage> loadMessages(Context context, String roomKey) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        try {
            // Mode 0 is MODE_PRIVATE. A missing key gives "", which skips parsing. Any parse error
            // or mismatched stored JSON is swallowed and yields an empty list.
            String raw = context.getSharedPreferences("kefu_history", 0).getString(roomKey, "");
            if (!TextUtils.isEmpty(raw)) {
                List<?> parsed = (List<?>) gson.fromJson(raw, historyType);
                if (parsed != null) {
                    messages.addAll((Collection<? extends ChatMessage>) parsed);
                }
            }
        } catch (Exception e) {
        }

        for (ChatMessage cm : messages) {
            // The pending flag is cleared on every load, so a message read back is never pending,
            // even one saved while pending.
            cm.setPending(false);
        }

        return messages;
    }

    public static void writeMessages(Context context, String roomKey, ArrayList<ChatMessage> messages) {
        // The oldest messages are trimmed first. With 305 messages, subList(0, 5) is cleared and
        // the latest 300 remain. This changes the caller's list in place.
        if (messages.size() > 300) {
            messages.subList(0, messages.size() - 300).clear();
        }
        try {
            context.getSharedPreferences("kefu_history", 0).edit()
                    .putString(roomKey, gson.toJson(messages))
                    .apply();
        } catch (Exception e) {
        }
    }

    public static synchronized void updateMessage(Context context, String roomKey, ChatMessage chatMsg) {
        if (chatMsg == null) return;
        if (TextUtils.isEmpty(chatMsg.getWsId())) return;

        // Unlike saveMessage, an id that is not found adds nothing. The list is still rewritten,
        // which reapplies the cap and stores the cleared pending flags.
        ArrayList<ChatMessage> msgs = loadMessages(context, roomKey);
        for (int i = 0; i < msgs.size(); i++) {
            if (chatMsg.getWsId().equals(msgs.get(i).getWsId())) {
                msgs.set(i, chatMsg);
                break;
            }
        }
        writeMessages(context, roomKey, msgs);
    }
}
