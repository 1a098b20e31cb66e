/*
 * Handles the result of a message-center service call, and the mode passed to the constructor
 * decides how it reacts. Mode 0 expects an Integer result and marks every unread SystemMessage
 * held by the activity's adapter as read. Any other mode expects a single SystemMessage: it has
 * the activity mark that message as read and then open its detail view. In every mode, an error
 * text is shown as a short toast.
 */
package com.pelverex.ai;

import android.widget.Toast;

import app.adapter.MultiTypeAdapter;
import com.pelverex.ai.model.SystemMessage;
import com.pelverex.ai.service.ServiceCallback;

import java.util.ArrayList;

public final class MessageCenterCallback implements ServiceCallback {
    public final int mode;
    public final MessageCenterActivity activity;

    public MessageCenterCallback(MessageCenterActivity centerActivity, int mode) {
        this.mode = mode;
        activity = centerActivity;
    }

    @Override
    public final void onError(String s1) {
        switch (mode){
            default:
                Toast.makeText(activity, s1, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(activity, s1, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    public final void onSuccess(Object obj) {
        MessageCenterActivity centerActivity = activity;
        switch (mode){
            case 0:
                // The Integer is only cast, never read, so a result of any other type throws
                // ClassCastException here, before any message is touched.
                Integer integer = (Integer) obj;
                MultiTypeAdapter adapter = centerActivity.messageAdapter;
                if (adapter != null) {
                    boolean changed = false;
                    // The adapter's items are cast to a list of SystemMessage, so this branch
                    // relies on the adapter holding only that type.
                    for (SystemMessage item : (ArrayList<SystemMessage>) adapter.items) {
                        if (!item.read) {
                            changed = true;
                            item.read = true;
                        }
                    }
                    // The changed flag ensures that a list that was already fully read triggers no
                    // g() call. The toast is still shown in that case.
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }
                Toast.makeText(centerActivity, "\u5df2\u5168\u90e8\u6807\u8bb0\u4e3a\u5df2\u8bfb", Toast.LENGTH_SHORT).show();
                break;
            default:
                SystemMessage message = (SystemMessage) obj;
                int unset = MessageCenterActivity.UNSET;
                centerActivity.markAsRead(message);
                centerActivity.openDetail(message);
                break;
        }

    }
}
