/*
 * Holds a list of pending items and a flag marking the queue as active.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;

public final class QueueState {
    public final ArrayList items;
    public boolean active;

    public QueueState() {
        this.items = new ArrayList();
    }
}
