/*
 * Plain holder for a raw list, a timestamp and a dirty flag.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;

public final class PendingItemsState {
    public ArrayList items;
    public long timestamp;
    public boolean dirty;
}
