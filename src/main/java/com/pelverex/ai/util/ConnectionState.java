package com.pelverex.ai.util;

/**
 * Connection states from DISCONNECTED to READY. Declaration order fixes ordinal() and compareTo,
 * so reordering the constants changes those results.
 */
public enum ConnectionState {
    DISCONNECTED,
    AUDIO_NOT_READY,
    READY
}
