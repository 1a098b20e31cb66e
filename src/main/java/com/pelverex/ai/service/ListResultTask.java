/*
 * Hands the matches of a platform query to its callback on the main thread.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;
import java.util.List;

public final class ListResultTask implements Runnable {
    public final androidx.appcompat.widget.MatchListCallback callback;
    public final int kind;
    public final List matches;

    public ListResultTask(androidx.appcompat.widget.MatchListCallback callback, int kind, List matches) {
        this.callback = callback;
        this.kind = kind;
        this.matches = matches;
    }

    @Override
    public final void run() {
        callback.onSuccess(new ArrayList(matches));
    }
}
