/*
 * Handles accept and reject taps on friend requests in FriendListActivity by starting a background
 * FriendRequestTask for each tap, with mode 0 for accept and 1 for reject. The activity's
 * pendingIds set is the shared guard. A user id is added to it under a lock before the thread
 * starts, so further taps for the same user are ignored until that id is removed again.
 */
package com.pelverex.ai;

import android.util.Log;

import app.adapter.FriendActionListener;
import com.pelverex.ai.model.Friend;

public final class FriendRequestHandler implements FriendActionListener {
    public final FriendListActivity activity;

    public FriendRequestHandler(FriendListActivity friendListActivity) {
        this.activity = friendListActivity;
    }

    @Override
    public void onAccept(final Friend mFriend) {
        FriendListActivity friendListActivity = this.activity;
        int defaultMode = FriendListActivity.DEFAULT_MODE;
        final String userid = mFriend.getUserid();
        // The check and the add happen in one synchronized block on the set itself, so two quick
        // taps cannot both pass contains. onReject locks the same set, so an accept and a reject
        // for one user also exclude each other.
        synchronized (this.activity.pendingIds) {
            if (this.activity.pendingIds.contains(userid)) {
                Log.d("FriendListActivity", "好友请求正在处理中，忽略重复点击: " + userid);
                return;
            }
            this.activity.pendingIds.add(userid);
        }
        // The request runs on a new thread instead of the UI thread; mode 0 means accept.
        new Thread(new FriendRequestTask(friendListActivity, userid, mFriend, 0)).start();
    }

    @Override
    public void onReject(final Friend mFriend) {
        FriendListActivity friendListActivity = this.activity;
        int defaultMode = FriendListActivity.DEFAULT_MODE;
        final String userid = mFriend.getUserid();
        synchronized (this.activity.pendingIds) {
            if (this.activity.pendingIds.contains(userid)) {
                Log.d("FriendListActivity", "好友请求正在处理中，忽略重复点击: " + userid);
                return;
            }
            this.activity.pendingIds.add(userid);
        }
        // Mode 1 means reject; otherwise this is identical to onAccept.
        new Thread(new FriendRequestTask(friendListActivity, userid, mFriend, 1)).start();
    }
}
