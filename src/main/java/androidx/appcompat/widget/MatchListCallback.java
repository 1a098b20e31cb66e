/*
 * Project callback (not part of appcompat): receives the result of one match-list request of
 * MatchesActivity. A reply whose request id is no longer the activity's current one is dropped,
 * so only the newest request updates the list.
 */
package androidx.appcompat.widget;

import android.widget.Toast;

import com.pelverex.ai.MatchesActivity;

import java.util.ArrayList;

public final class MatchListCallback implements com.pelverex.ai.service.ResultListener {

    public final MatchesActivity activity;
    /** The activity's requestId when the request went out. */
    public final int requestId;
    /** Whether the request also asked for the users' profile data (set for filtered matching). */
    public final boolean fetchUserInfo;

    public MatchListCallback(MatchesActivity activity, int requestId, boolean fetchUserInfo) {
        this.activity = activity;
        this.requestId = requestId;
        this.fetchUserInfo = fetchUserInfo;
    }

    private boolean isStale() {
        return activity.isFinishing() || activity.isDestroyed() || requestId != activity.requestId;
    }

    /** The matches: replaces the list in place and refreshes it. */
    public void onSuccess(ArrayList matches) {
        if (isStale()) {
            return;
        }
        activity.dismissMatchingDialog();
        activity.matchedUsers.clear();
        if (matches != null) {
            activity.matchedUsers.addAll(matches);
        }
        if (activity.matchAdapter != null) {
            activity.matchAdapter.notifyDataSetChanged();
        }
        activity.updateMatchHintText();
        // 匹配中没有结果时提示换个筛选条件
        if (activity.matchedUsers.isEmpty() && activity.searchingForMatch) {
            activity.showDelayedNotice("没有匹配到新朋友", "没有找到符合条件的新朋友，换个筛选条件再试试。");
        }
        activity.searchingForMatch = false;
    }

    @Override
    public void onSuccess(Object result) {
        onSuccess((ArrayList) result);
    }

    @Override
    public void onError(String message) {
        onFailure(message);
    }

    /** The request failed with message. */
    public void onFailure(String message) {
        if (isStale()) {
            return;
        }
        activity.dismissMatchingDialog();
        activity.searchingForMatch = false;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
