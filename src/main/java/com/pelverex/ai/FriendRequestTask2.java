/*
 * Completes an accept or reject of a friend request once its result is known. On success the entry
 * is removed from friendAdapter by user id; on failure a toast is shown and clearPending is called
 * with the request id. Mode 0 also moves the removed Friend to the top of groupAdapter and shows
 * its name, while any other mode only removes it. Every path then removes requestId from
 * pendingIds while holding that set's lock, which frees the id for a later attempt.
 */
package com.pelverex.ai;

import android.widget.Toast;

import app.adapter.MultiTypeAdapter;

import com.pelverex.ai.model.Friend;

public final class FriendRequestTask2 implements Runnable {
    public final FriendListActivity activity;
    public final boolean accepted;
    public final Friend friend;
    public final String requestId;
    public final int mode;

    public FriendRequestTask2(FriendListActivity activity, boolean accepted, Friend friend, String requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.accepted = accepted;
        this.friend = friend;
        this.requestId = requestId;
    }

    public final void run() {
        FriendListActivity activity = this.activity;
        boolean accepted = this.accepted;
        Friend friend = this.friend;
        String requestId = this.requestId;
        switch (this.mode) {
        case 0:
            if (accepted) {
                Friend acceptedFriend = activity.friendAdapter.takeFriendById(friend.getUserid());
                // A null result means no row had that user id, so nothing is inserted, but the
                // empty state is still refreshed.
                if (acceptedFriend != null) {
                    MultiTypeAdapter adapter = activity.groupAdapter;
                    // Inserting at index 0 and notifying only that position adds and animates a
                    // single row without rebinding the whole list.
                    adapter.items.add(0, acceptedFriend);
                    adapter.notifyItemInserted(0);
                    String msg = "已同意：" + acceptedFriend.getName();
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
                activity.refreshEmptyState();
            } else {
                int id = FriendListActivity.DEFAULT_MODE;
                Toast.makeText(activity, "操作失败，请重试", Toast.LENGTH_SHORT).show();
                activity.friendAdapter.removeFriendById(requestId);
            }

            // Synchronizes on the pendingIds set itself, so other code that locks the same set
            // sees this removal.
            synchronized (activity.pendingIds) {
                activity.pendingIds.remove(requestId);
            }
            return;
        default:
            if (accepted) {
                activity.friendAdapter.takeFriendById(friend.getUserid());
                activity.refreshEmptyState();
            } else {
                int id = FriendListActivity.DEFAULT_MODE;
                Toast.makeText(activity, "操作失败，请重试", Toast.LENGTH_SHORT).show();
                activity.friendAdapter.removeFriendById(requestId);
            }

            synchronized (activity.pendingIds) {
                activity.pendingIds.remove(requestId);
                return;
            }
        }
    }
}
