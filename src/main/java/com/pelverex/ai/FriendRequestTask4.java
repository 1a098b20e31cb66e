/*
 * Runs one step of sending a friend request for friendId from a FriendListActivity. Mode 0 is the
 * work step: it checks the App instance and its itsid, calls HexUtil.sendFriendRequest and posts
 * the outcome to the UI thread, either as a ThreadedTask or, when a check fails or the call
 * throws, as a FriendListLoadTask toast. The other modes are UI-thread rollbacks that show a
 * toast, drop the friend's row from the adapter and remove friendId from pendingIds.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.service.App;

public final class FriendRequestTask4 implements Runnable {
    public final int mode;
    public final FriendListActivity activity;
    public final String friendId;

    public FriendRequestTask4(FriendListActivity friendListActivity, String friendId, int mode) {
        this.mode = mode;
        this.activity = friendListActivity;
        this.friendId = friendId;
    }

    private final void showInitFailure() {
        FriendListActivity friendListActivity = this.activity;
        String id = this.friendId;
        Toast.makeText(friendListActivity, "应用初始化失败，请重启应用", Toast.LENGTH_SHORT).show();
        friendListActivity.friendAdapter.removeFriendById(id);
        // pendingIds is locked on itself, so code elsewhere that reads or writes it must
        // synchronize on the same object for this removal to be seen consistently.
        synchronized (friendListActivity.pendingIds) {
            friendListActivity.pendingIds.remove(id);
        }
    }

    private final void showUserIdFailure() {
        FriendListActivity friendListActivity = this.activity;
        String id = this.friendId;
        Toast.makeText(friendListActivity, "用户标识获取失败，请重新登录", Toast.LENGTH_SHORT).show();
        friendListActivity.friendAdapter.removeFriendById(id);
        synchronized (friendListActivity.pendingIds) {
            friendListActivity.pendingIds.remove(id);
        }
    }

    @Override
    public final void run() {
        String id = this.friendId;
        int i = FriendListActivity.DEFAULT_MODE;
        FriendListActivity friendListActivity = this.activity;
        // Modes 1 and 4 give the same init-failure rollback, 2 and 5 the same user-id rollback,
        // and 3 and any unknown mode the generic retry rollback.
        switch (this.mode) {
            case 0:
                try {
                    App globalState = App.getInstance();
                    // A null App or an empty itsid stops before any network call; the posted
                    // FriendListLoadTask modes 0 and 1 only show a toast and leave the adapter and
                    // pendingIds as they are.
                    if (globalState == null) {
                        Log.e("FriendList", "App实例为null");
                        friendListActivity.runOnUiThread(new FriendListLoadTask(friendListActivity, 0));
                        return;
                    }

                    String itsid = globalState.getItsid();
                    if (itsid == null || itsid.isEmpty()) {
                        Log.e("FriendList", "itsid为空");
                        friendListActivity.runOnUiThread(new FriendListLoadTask(friendListActivity, 1));
                        return;
                    }

                    // The boolean result and the id go to ThreadedTask mode 0, which is run on the
                    // UI thread.
                    boolean success = com.pelverex.ai.service.HexUtil.sendFriendRequest(itsid, id);
                    friendListActivity.runOnUiThread(new ThreadedTask(friendListActivity, success, id, 0));
                    return;
                } catch (Exception e) {
                    Log.e("FriendList", "发送好友请求失败", e);
                    friendListActivity.runOnUiThread(new FriendListLoadTask(friendListActivity, 2));
                    return;
                }
            case 1:
                Toast.makeText(friendListActivity, "应用初始化失败，请重启应用", Toast.LENGTH_SHORT).show();
                friendListActivity.friendAdapter.removeFriendById(id);
                synchronized (friendListActivity.pendingIds) {
                    friendListActivity.pendingIds.remove(id);
                }
                return;
            case 2:
                Toast.makeText(friendListActivity, "用户标识获取失败，请重新登录", Toast.LENGTH_SHORT).show();
                friendListActivity.friendAdapter.removeFriendById(id);
                synchronized (friendListActivity.pendingIds) {
                    friendListActivity.pendingIds.remove(id);
                }
                return;
            case 3:
                Toast.makeText(friendListActivity, "操作失败，请重试", Toast.LENGTH_SHORT).show();
                friendListActivity.friendAdapter.removeFriendById(id);
                synchronized (friendListActivity.pendingIds) {
                    friendListActivity.pendingIds.remove(id);
                }
                return;
            case 4:
                showInitFailure();
                return;
            case 5:
                showUserIdFailure();
                return;
            default:
                Toast.makeText(friendListActivity, "操作失败，请重试", Toast.LENGTH_SHORT).show();
                friendListActivity.friendAdapter.removeFriendById(id);
                synchronized (friendListActivity.pendingIds) {
                    friendListActivity.pendingIds.remove(id);
                }
                return;
        }
    }
}
