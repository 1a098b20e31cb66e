/*
 * Mutable holder that pairs an int count with a long time.
 */
package com.pelverex.ai;

public final class ItemStat {
    public int count;
    public long time;
}
