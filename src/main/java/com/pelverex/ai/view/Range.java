/*
 * Immutable pair of floats, first and second, with an enabled flag, all fixed at construction.
 */
package com.pelverex.ai.view;

public final class Range {
    public final boolean enabled;
    public final float first;
    public final float second;

    public Range(float first, float second, boolean enabled) {
        this.first = first;
        this.second = second;
        this.enabled = enabled;
    }
}
