/*
 * Holds a final reference to a RecorderActivity, set at construction.
 */
package com.pelverex.ai;

public final class RecorderActivityRef {

    public final RecorderActivity activity;

    public RecorderActivityRef(RecorderActivity activity) {
        this.activity = activity;
    }

}
