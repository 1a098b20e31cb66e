/*
 * Another name for WifiConnectThread's runnable (same constructor shapes, same branches): the
 * room-invitation response (roomId, accepted, roomType, inviterId, callback) and the album's video
 * preview (fragment, canDelete, item, uri, extra). It runs the WifiConnectThread built from the
 * same arguments.
 */
package com.pelverex.ai;

import com.pelverex.ai.fragment.FileItem;

import app.audio.ui.FileFragment;

public class MultiActionRunnable implements Runnable {
    public final WifiConnectThread body;

    public MultiActionRunnable(String roomId, boolean accepted, String roomType, String inviterId, Object callback) {
        this.body = new WifiConnectThread(roomId, accepted, roomType, inviterId, (com.pelverex.ai.util.JsonCallback) callback);
    }

    public MultiActionRunnable(FileFragment fragment, boolean canDelete, FileItem item, String uri, String extra) {
        this.body = new WifiConnectThread(fragment, canDelete, item, uri, extra);
    }

    @Override
    public void run() {
        body.run();
    }
}
