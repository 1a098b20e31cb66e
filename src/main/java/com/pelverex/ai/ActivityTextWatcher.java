/*
 * Shared TextWatcher that reacts after each edit in one of five activities, picked by the mode
 * given at construction. Each branch casts the stored activity to one class, so the mode must
 * match the activity it was built with. Modes 0 and 3 and the default branch refresh a character
 * counter, mode 1 delays a search refresh, and mode 2 deselects style chips whose label no longer
 * matches the typed style. Only afterTextChanged does work; the other two callbacks are empty.
 */
package com.pelverex.ai;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityTextWatcher implements TextWatcher {

    /**
     * Selects the branch in afterTextChanged. Any value other than 0 to 3 takes the review-counter
     * branch, which casts to WriteReviewActivity and throws ClassCastException for any other
     * activity.
     */
    public final int mode;
    public final AppCompatActivity activity;

    public ActivityTextWatcher(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        AppCompatActivity base = activity;
        switch (mode) {
            case 0: {
                // CheckoutActivity remark watcher
                int len = s.length();
                // The counter only displays the length against a fixed limit and does not cut the
                // text, e.g. 12 characters show as 12/50 and 60 characters as 60/50.
                TextView countText = ((CheckoutActivity) base).remarkCountText;
                if (countText != null) {
                    countText.setText(len + "/50");
                }
                break;
            }
            case 1: {
                // MatchesActivity search watcher
                String query = s != null ? s.toString().trim() : "";
                MatchesActivity matchesActivity = (MatchesActivity) base;
                Runnable refreshCallback = matchesActivity.refreshCb;
                // Any pending refresh is cancelled first, so fast typing keeps pushing it back and
                // refreshCb runs only once 400 ms pass with no further edit. Removal matches by
                // instance, so refreshCb must be the same object that was posted.
                matchesActivity.matchList.removeCallbacks(refreshCallback);
                if (query.isEmpty()) {
                    matchesActivity.exitSearch();
                } else {
                    matchesActivity.matchSearchButton.setVisibility(View.VISIBLE);
                    matchesActivity.matchList.postDelayed(refreshCallback, 400);
                }
                break;
            }
            case 2: {
                // MusicCreationActivity style chip watcher
                String txt = s != null ? s.toString().trim() : "";
                for (TextView tv : ((MusicCreationActivity) base).styleChips) {
                    // Chips whose label differs from the trimmed text are reset to unselected. A
                    // chip whose label matches exactly is left as it was; this watcher never
                    // selects one.
                    if (!txt.contentEquals(tv.getText())) {
                        tv.setSelected(false);
                        tv.setBackgroundResource(R.drawable.bg_chip_unselected);
                    }
                }
                break;
            }
            case 3: {
                // RobotSettingsActivity character count watcher
                RobotSettingsActivity robotSettingsActivity = (RobotSettingsActivity) base;
                // The length comes from readText on noteInput, not from the Editable passed in, so
                // the counter shows whatever length readText returns, e.g. 30/60.
                robotSettingsActivity.titleView.setText(
                        RobotSettingsActivity.readText(robotSettingsActivity.noteInput).length() + "/60");
                break;
            }
            default: {
                // WriteReviewActivity character count watcher
                int len = s.length();
                WriteReviewActivity reviewActivity = (WriteReviewActivity) base;
                reviewActivity.countText.setText(len + "/500");
                // Runs after the counter update, so the submit button state is re-checked on every
                // edit.
                reviewActivity.updateSubmitState();
                break;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
