/*
 * Receives the replies to two kinds of match request for MatchesActivity and applies them to its
 * list and controls. Kind 0 handles a search, and any other kind handles an automatic match. Each
 * instance keeps the serial the activity held when the request was sent. List updates are applied
 * only while that serial is still current and the activity is alive, so a late reply cannot
 * overwrite a newer one. Auto-match replies first unlock the start controls, then store a summary
 * of new conversations in shared preferences, then label the matching rows and schedule a notice.
 */
package com.pelverex.ai;

import android.view.View;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.pelverex.ai.model.AutoMatchResult;
import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


public final class MatchCallback implements ResultListener {
    /**
     * 0 selects the search path and every other value selects the auto-match path; both onError2
     * and onSuccess branch on it.
     */
    public final int kind;
    public final MatchesActivity activity;
    /**
     * Snapshot of activity.requestSerial taken at request time; when it no longer equals the live
     * serial, the reply belongs to a superseded request and its list update is skipped.
     */
    public final int requestId;

    public MatchCallback(MatchesActivity activity, int requestId, int selector) {
        this.kind = selector;
        this.activity = activity;
        this.requestId = requestId;
    }


    @Override
    public final void onError2(String message) {
        switch (this.kind) {
            case 0: {
                MatchesActivity activity = this.activity;
                // A current search failure empties the list instead of leaving the results of an
                // earlier query on screen.
                if (!activity.isFinishing() && !activity.isDestroyed() && this.requestId == activity.requestId) {
                    Log.e("Matches", "搜索失败: " + message);
                    activity.matchedUsers.clear();
                    activity.matchAdapter.notifyDataSetChanged();
                    activity.hideEmptyViewIfShowing();
                }
                break;
            }
            default: {
                MatchesActivity activity = this.activity;
                // Busy state is released before any lifecycle check, so the button is never left
                // disabled. Unlike the search path, no serial comparison is made here, so any
                // failure reply unlocks it.
                activity.busy = false;
                if (activity.startMatchButton != null) {
                    activity.startMatchButton.setEnabled(true);
                }
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.updateMatchHintText();
                    // A message containing the daily-limit phrase gets its own notice. Otherwise a
                    // non-empty server message is appended in full-width parentheses to the
                    // network hint, for example "timeout" gives the hint followed by （timeout）.
                    if (message != null && message.contains("今日匹配次数已用完")) {
                        activity.showDelayedNotice("今日次数已用完", "今天的匹配次数已经用完了，明天再来吧。");
                    } else {
                        String suffix = TextUtils.isEmpty(message)
                                ? "检查网络后再试一次。"
                                : "检查网络后再试一次（" + message + "）";
                        activity.showDelayedNotice("匹配失败", suffix);
                    }
                }
                break;
            }
        }
    }


    @Override
    public final void onSuccess(Object body) {
        // The body is cast to a List for kind 0 and to AutoMatchResult otherwise, so the caller
        // must deliver the type that matches the kind.
        switch (this.kind) {
            case 0: {
                List list = (List) body;
                MatchesActivity activity = this.activity;
                if (!activity.isFinishing() && !activity.isDestroyed() && this.requestId == activity.requestId) {
                    activity.matchedUsers.clear();
                    // A null list still clears the rows, so the screen ends up the same as after a
                    // failed search.
                    if (list != null) {
                        activity.matchedUsers.addAll(list);
                    }
                    activity.matchAdapter.notifyDataSetChanged();
                    activity.hideEmptyViewIfShowing();
                }
                break;
            }
            default: {
                AutoMatchResult result = (AutoMatchResult) body;
                MatchesActivity activity = this.activity;
                // Released unconditionally, as in onError2, even when the reply is stale.
                activity.busy = false;
                if (activity.startMatchButton != null) {
                    activity.startMatchButton.setEnabled(true);
                }
                // The summary is written before the serial and lifecycle check, so it is kept even
                // if the user left or started another request. count uses the full created size,
                // while only non-null entries with a positive conversationId add ids. For example,
                // three entries with ids 12, 0 and 40 give count 3 and ids [12, 40].
                if (result != null && !result.getCreated().isEmpty()) {
                    int createdCount = result.getCreated().size();
                    ArrayList<Long> createdConversationIds = new ArrayList<>();
                    String summary = "AI 已替你认识了 " + createdCount + " 位新朋友。";
                    for (AutoMatchResult.Created created : result.getCreated()) {
                        if (created == null || created.conversationId <= 0L) continue;
                        createdConversationIds.add(created.conversationId);
                    }
                    Context appContext = activity.getApplicationContext();
                    if (appContext != null && !TextUtils.isEmpty(summary)) {
                        // Store the summary so it can be shown as a notice later
                        try {
                            JSONObject notice = new JSONObject();
                            notice.put("count", createdCount);
                            notice.put("summary", summary);
                            JSONArray ids = new JSONArray();
                            for (Long id : createdConversationIds) {
                                if (id == null || id <= 0L) continue;
                                ids.put(id.longValue());
                            }
                            notice.put("conversation_ids", ids);
                            // Saved under a per-user key from AppUtils; putString replaces any
                            // earlier value under that key, and apply() writes asynchronously. Any
                            // exception while building or writing is swallowed, so the notice is
                            // simply not stored.
                            appContext.getApplicationContext()
                                    .getSharedPreferences(AppConstants.prefsName, 0).edit()
                                    .putString(AppUtils.getUserScopedKey(appContext), notice.toString())
                                    .apply();
                        } catch (Exception e) {}
                    }
                }
                if (!activity.isFinishing() && !activity.isDestroyed() && this.requestId == activity.requestId) {
                    // A null result on a live, current request still refreshes the hint and shows
                    // the no-match notice.
                    if (result == null) {
                        activity.updateMatchHintText();
                        activity.showDelayedNotice("没有匹配到新朋友", "没有匹配到新朋友，换个筛选条件再试试。");
                        break;
                    }
                    // Two lookups keyed by external user id, one for the status label and one for
                    // the conversation id.
                    HashMap statusByUser = new HashMap();
                    HashMap userToConv = new HashMap();
                    // Created entries are filled in first and skipped entries afterwards, so a
                    // user present in both ends up with the skipped label and id. Skipped reasons
                    // other than the three known ones leave that user unchanged.
                    for (AutoMatchResult.Created created : result.getCreated()) {
                        statusByUser.put(created.targetExternalUserId, "已自动聊");
                        if (created.conversationId <= 0L) continue;
                        userToConv.put(created.targetExternalUserId, created.conversationId);
                    }
                    for (AutoMatchResult.Skipped skipped : result.getSkipped()) {
                        String key;
                        if ("already_chatted".equals(skipped.reason)) {
                            key = "已聊过";
                        } else if ("no_robot".equals(skipped.reason)) {
                            key = "没有AI助手";
                        } else if ("daily_limit".equals(skipped.reason)) {
                            key = "今日次数用完";
                        } else {
                            continue;
                        }
                        statusByUser.put(skipped.targetExternalUserId, key);
                        if (skipped.conversationId <= 0L) continue;
                        userToConv.put(skipped.targetExternalUserId, skipped.conversationId);
                    }
                    // Only rows already in matchedUsers are updated. A row with no entry keeps its
                    // previous status, and a conversation id is written only when it is positive.
                    for (RobotMatch match : (ArrayList<RobotMatch>) activity.matchedUsers) {
                        String status = (String) statusByUser.get(match.getExternalUserId());
                        if (status != null) {
                            match.setAutoMatchStatus(status);
                        }
                        Long conversationId = (Long) userToConv.get(match.getExternalUserId());
                        if (conversationId != null && conversationId > 0L) {
                            match.setAutoConversationId(conversationId);
                        }
                    }
                    activity.matchAdapter.notifyDataSetChanged();
                    if (activity.matchQuota != null) {
                        activity.matchQuota.setVisibility(View.VISIBLE);
                        // Zero or fewer remaining shows the used-up text. Otherwise, level name
                        // "VIP" with 3 remaining renders as "VIP · 今日剩余 3 次".
                        if (result.getRemaining() <= 0) {
                            activity.matchQuota.setText("今日次数已用完，明天再来");
                        } else {
                            String quotaText = result.getLevelName() + " · 今日剩余 " + result.getRemaining() + " 次";
                            activity.matchQuota.setText(quotaText);
                        }
                    }
                    activity.updateMatchHintText();
                    int createdCount = result.getCreated().size();
                    // The order of these branches decides the notice: new conversations first,
                    // then an exhausted quota, then the generic no-match message.
                    if (createdCount > 0) {
                        // noticePending keeps a second success from posting a duplicate notice
                        // while one is already scheduled.
                        if (!activity.noticePending) {
                            activity.noticePending = true;
                            // Show the notice no earlier than one second after the match started
                            long delay = Math.max(0L, 1000L - (SystemClock.elapsedRealtime() - activity.matchStartTime));
                            // If the match started 300 ms ago, the delay is 700 ms. If it started
                            // 1500 ms ago, max(0, -500) gives 0 and the notice posts at once.
                            activity.mainHandler.postDelayed(new app.dispatch2.DispatchRunnable(createdCount, 14, activity), delay);
                        }
                        break;
                    }
                    if (result.getRemaining() <= 0) {
                        activity.showDelayedNotice("今日次数已用完", "今天的匹配次数已经用完了，明天再来吧。");
                        break;
                    }
                    activity.showDelayedNotice("没有匹配到新朋友", "这次筛选出来的人已经聊过，或还没有 AI 助手。换个条件再试试。");
                }
            }
        }
    }


}
