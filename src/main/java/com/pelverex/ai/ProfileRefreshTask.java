/*
 * Refreshes MatchesActivity's profile summary once the user's profile has been read back from the
 * server (ActionHandler kind 9 fills the local keys first); skipped while the screen is closing.
 */
package com.pelverex.ai;

public final class ProfileRefreshTask implements Runnable {
    public final MatchesActivity activity;

    public ProfileRefreshTask(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.updateProfileSummary();
        }
    }
}
