/*
 * Row click handler for MatchesActivity. Its values are captured when the row is bound, so a click
 * acts on that snapshot. While a search is active, the click creates a conversation through
 * AppUtils. Otherwise a positive conversation id opens RobotChatActivity with conv_id, and any
 * other case asks the activity for a proactive match.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.util.AppUtils;

public final class MatchClickListener implements View.OnClickListener {
    public final MatchViewHolder holder;
    public final String userId;
    public final String nickname;
    public final boolean hasConversation;
    public final long conversationId;
    public final RobotMatch match;

    public MatchClickListener(MatchViewHolder matchViewHolder, String string2, String string3, boolean bl, long l, RobotMatch robotMatch) {
        this.holder = matchViewHolder;
        this.userId = string2;
        this.nickname = string3;
        this.hasConversation = bl;
        this.conversationId = l;
        this.match = robotMatch;
    }

    @Override
    public final void onClick(View view) {
        MatchesActivity matchesActivity = this.holder.activity;
        if (matchesActivity.searchActive) {
            AppUtils.startConversation(matchesActivity, this.userId, this.nickname);
            return;
        }
        // hasConversation with an id of 0 or less falls through to a new match request instead of
        // opening a chat.
        if (this.hasConversation && this.conversationId > 0L) {
            Intent intent = new Intent(matchesActivity, RobotChatActivity.class);
            intent.putExtra("conv_id", this.conversationId);
            matchesActivity.startActivity(intent);
            return;
        }
        // The RobotMatch is passed only when hasConversation is set, and null otherwise.
        matchesActivity.requestProactiveMatch(this.userId, this.hasConversation ? this.match : null, false);
    }
}
