/*
 * Completion callback of the post-import device clean-up; run once the deletes have been tried,
 * whatever their outcome.
 */
package com.pelverex.ai;

public interface CompletionCallback {
    void run();
}
