/*
 * Receives a room request's outcome: a room id, or an error text.
 */
package com.pelverex.ai.service;

public interface RoomCallback {
    void onText(String roomId);

    void onError(String error);
}
