/*
 * Dispatches the clicks of the matches screen by action code. Code 0 closes the screen, 1 starts
 * matching, 2 refreshes, 3 clears the search box, and any other code opens the gender dialog with
 * a null argument.
 */
package com.pelverex.ai;

import android.view.View;

public final class MatchesClickListener implements View.OnClickListener {
    public final int action;
    public final MatchesActivity activity;

    public MatchesClickListener(MatchesActivity matchesActivity, int i) {
        this.action = i;
        this.activity = matchesActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MatchesActivity matchesActivity = this.activity;
        switch (this.action) {
            case 0:
                int i = MatchesActivity.REQUEST_CODE;
                matchesActivity.finish();
                return;
            case 1:
                int i2 = MatchesActivity.REQUEST_CODE;
                matchesActivity.startMatching();
                return;
            case 2:
                // The refresh button depends on searchActive. In search mode it repeats the search
                // with the current input text; otherwise it reloads the match list.
                if (matchesActivity.searchActive) {
                    matchesActivity.searchUsers(matchesActivity.matchSearchInput.getText().toString());
                    return;
                } else {
                    matchesActivity.loadMatches();
                    return;
                }
            case 3:
                // Only the text is cleared; searchActive is not changed here.
                matchesActivity.matchSearchInput.setText("");
                return;
            default:
                int i3 = MatchesActivity.REQUEST_CODE;
                matchesActivity.showGenderDialog(null);
                return;
        }
    }
}
