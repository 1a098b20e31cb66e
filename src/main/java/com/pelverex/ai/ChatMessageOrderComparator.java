/*
 * Supplies two orderings chosen by the action code. Code 0 sorts chat messages oldest first by
 * their parsed send time. Any other code sorts recording names newest first by the timestamp
 * string that RecorderActivity gives for each name, and for that ordering the owner must be a
 * RecorderCallback. Because the Comparator is raw, a wrong element type fails only at the casts.
 */
package com.pelverex.ai;

import com.pelverex.ai.model.ChatMessage;

import java.util.Comparator;

public final class ChatMessageOrderComparator implements Comparator {
    public final int action;
    public final Object owner;

    public ChatMessageOrderComparator(Object owner, int i) {
        this.action = i;
        this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.action) {
            case 0:
                ChatMessage chatMessage = (ChatMessage) first;
                ChatMessage chatMessage2 = (ChatMessage) second;
                int i = CustomerServiceActivity.MODE_DEFAULT;
                return Long.compare(CustomerServiceActivity.parseTimestamp(chatMessage.getSentAt()), CustomerServiceActivity.parseTimestamp(chatMessage2.getSentAt()));
            default:
                String name = (String) first;
                String otherName = (String) second;
                RecorderCallback recorderCallback = (RecorderCallback) this.owner;
                int i2 = RecorderActivity.BASE_VALUE;
                RecorderActivity recorderActivity = recorderCallback.activity;
                // The timestamps are compared as strings, so the order is chronological only when
                // those strings sort lexically.
                String firstTimestamp = recorderActivity.getTimestampForName(name);
                // Newest first
                return recorderActivity.getTimestampForName(otherName).compareTo(firstTimestamp);
        }
    }
}
