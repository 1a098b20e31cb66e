/*
 * Holds one utterance text with its timestamp and an occurrence count that starts at 1.
 */
package com.pelverex.ai.util;

public final class PendingUtterance {
    public final String text;

    public PendingUtterance(String text, long timestamp) {
        this.text = text;
        this.timestamp = timestamp;
        this.count = 1;
    }

    public final long timestamp;
    public int count;
}
