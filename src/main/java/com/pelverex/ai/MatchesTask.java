/*
 * A Runnable that performs one MatchesActivity step, chosen by actionId. The steps are: search
 * with the current input, record one of two one-time preference flags, show the gender dialog, or
 * start matching once a gender is set.
 */
package com.pelverex.ai;

import android.text.TextUtils;

import com.pelverex.ai.util.AppConstants;

/**
 * MatchesActivity 的 Runnable 任务。
 */
public final class MatchesTask implements Runnable {

    public final MatchesActivity activity;

    public final int actionId;

    public MatchesTask(MatchesActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MatchesActivity activity = this.activity;
        switch (actionId) {
            case 0:
                activity.searchUsers(activity.matchSearchInput.getText().toString());
                return;
            case 1:
                // Mode 0 is Context.MODE_PRIVATE. apply writes asynchronously, so the flag is
                // visible in memory at once but saved to disk later.
                activity.getSharedPreferences(AppConstants.prefsName, 0)
                        .edit()
                        .putBoolean(AppConstants.friendsProfileFilterGuideKey, true)
                        .apply();
                return;
            case 2:
                activity.getSharedPreferences(AppConstants.prefsName, 0)
                        .edit()
                        .putBoolean(AppConstants.profileRefreshDoneKey, true)
                        .apply();
                // The preference is saved either way, but the summary is refreshed only while the
                // activity is still alive.
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    activity.updateProfileSummary();
                }
                return;
            case 3:
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    // Task 1 is handed to the dialog so that the filter-guide flag is stored
                    // through that callback.
                    activity.showGenderDialog(new MatchesTask(activity, 1));
                }
                return;
            default:
                // An empty or null gender means none was chosen, so matching does not start.
                if (!TextUtils.isEmpty(activity.filterGender)) {
                    activity.startMatching();
                }
                return;
        }
    }
}
