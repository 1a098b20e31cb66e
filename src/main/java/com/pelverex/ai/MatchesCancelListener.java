/*
 * Runs when the match-search dialog is cancelled: it stops the search and bumps requestSerial so
 * late replies can tell they are stale.
 */
package com.pelverex.ai;

import android.content.DialogInterface;

public final class MatchesCancelListener implements DialogInterface.OnCancelListener {
    public final MatchesActivity activity;

    public MatchesCancelListener(MatchesActivity matchesActivity) {
        this.activity = matchesActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MatchesActivity matchesActivity = this.activity;
        matchesActivity.searchingForMatch = false;
        matchesActivity.noticePending = true;
        // Invalidate any in-flight match request
        matchesActivity.requestId++;
        // Clearing every pending callback and message on the main handler also drops any scheduled
        // retries or timeouts.
        matchesActivity.mainHandler.removeCallbacksAndMessages(null);
    }
}
