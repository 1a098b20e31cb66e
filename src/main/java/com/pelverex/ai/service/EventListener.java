/*
 * Receives the messages of the enhanced WebSocket connection, each as a parsed map.
 */
package com.pelverex.ai.service;

import java.util.HashMap;

public interface EventListener {
    void onMessage(HashMap message);
}
