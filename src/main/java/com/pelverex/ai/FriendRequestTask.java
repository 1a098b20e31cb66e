/*
 * Answers a pending friend request: mode 0 rejects it and any other mode accepts it. Both paths
 * need an App instance and a non-empty itsid, call HexUtil with that id and the friend's name, and
 * post the outcome to the activity's UI thread. A completed call posts FriendRequestTask2 with the
 * success flag, using mode 1 for a rejection and mode 0 for an acceptance. Each failure posts
 * FriendRequestTask4 with its own mode: 4, 5 and 6 for the reject path and 1, 2 and 3 for the
 * accept path.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.Friend;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;

public final class FriendRequestTask implements Runnable {

    public final int mode;
    public final FriendListActivity activity;
    public final String message;
    public final Friend targetfriend;

    public FriendRequestTask(FriendListActivity activity, String str, Friend targetfriend, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = str;
        this.targetfriend = targetfriend;
    }

    @Override
    public void run() {
        String str = this.message;
        Friend friend = this.targetfriend;
        FriendListActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Every branch ends in break, so a rejection never falls through into the accept
                // code below.
                try {
                    App app = App.getInstance();
                    if (app == null) {
                        Log.e("FriendList", "App实例为null");
                        activity.runOnUiThread(new FriendRequestTask4(activity, str, 4));
                        break;
                    } else {
                        String itsid = app.getItsid();
                        if (itsid != null && !itsid.isEmpty()) {
                            // A null friend makes getName throw; the catch below turns that into
                            // FriendRequestTask4 mode 6.
                            boolean success = HexUtil.rejectFriendRequest(itsid, friend.getName());
                            activity.runOnUiThread(new FriendRequestTask2(activity, success, friend, str, 1));
                            break;
                        } else {
                            Log.e("FriendList", "itsid为空");
                            activity.runOnUiThread(new FriendRequestTask4(activity, str, 5));
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("FriendList", "拒绝好友请求失败", e);
                    activity.runOnUiThread(new FriendRequestTask4(activity, str, 6));
                    break;
                }
            // Any mode other than 0 takes the accept path.
            default:
                try {
                    App app2 = App.getInstance();
                    if (app2 == null) {
                        Log.e("FriendList", "App实例为null");
                        activity.runOnUiThread(new FriendRequestTask4(activity, str, 1));
                        break;
                    } else {
                        String itsid2 = app2.getItsid();
                        if (itsid2 != null && !itsid2.isEmpty()) {
                            boolean success2 = HexUtil.acceptFriendRequest(itsid2, friend.getName());
                            activity.runOnUiThread(new FriendRequestTask2(activity, success2, friend, str, 0));
                            break;
                        } else {
                            Log.e("FriendList", "itsid为空");
                            activity.runOnUiThread(new FriendRequestTask4(activity, str, 2));
                            break;
                        }
                    }
                } catch (Exception e2) {
                    Log.e("FriendList", "接受好友请求失败", e2);
                    activity.runOnUiThread(new FriendRequestTask4(activity, str, 3));
                    break;
                }
        }
    }
}
