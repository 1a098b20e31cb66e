/*
 * A process-wide singleton that adds a fixed tag to Bluetooth log messages, keeps the most recent
 * ones in memory and writes them to Logcat.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;

public final class BluetoothLogManager {
    public static BluetoothLogManager instance;
    public ArrayList listeners;
    public ArrayList recentLogs;

    /**
     * It is synchronized so that concurrent first calls create only one instance. Both lists are
     * created here, so an instance made with new elsewhere keeps them null.
     */
    public static synchronized BluetoothLogManager getInstance() {
        if (instance == null) {
            BluetoothLogManager manager = new BluetoothLogManager();
            manager.listeners = new ArrayList();
            manager.recentLogs = new ArrayList();
            instance = manager;
        }
        return instance;
    }

    public void log(String message) {
        String formattedMessage = "[D] SystemBluetoothManager: " + message;
        this.recentLogs.add(formattedMessage);
        // Caps the buffer at 500 entries by dropping the oldest after each add. For example, the
        // 501st message pushes out the first.
        if (this.recentLogs.size() > 500) {
            this.recentLogs.remove(0);
        }
        // Listeners cannot be dispatched to; a non-empty list aborts the call
        Iterator iterator = this.listeners.iterator();
        if (iterator.hasNext()) {
            throw LogHelper.unexpectedElement(iterator);
        }
        Log.d("SystemBluetoothManager", message);
    }

}
