/*
 * Sends an empty intent carrying only the given action through LocalBroadcastManager, so only
 * receivers registered inside this app's process get it.
 */
package com.melnovel.melnovel.core.tools;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnovel.melnovel.Melnovel;

/**
 * 应用内广播: 以 action 发送 (如 serial_join, serial_out)
 */
public final class YLocalBroadcast {

    public static void push(String action) {
        LocalBroadcastManager.getInstance(Melnovel.getSingle().getContext()).sendBroadcast(new Intent(action));
    }
}
