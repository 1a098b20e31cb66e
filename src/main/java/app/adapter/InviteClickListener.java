/*
 * Handles taps that invite a friend into a two-person session: type 0 requests a call room of kind
 * "speak_double", and any other type a simultaneous interpretation room of kind "simultaneous".
 * Both paths reach the FriendListActivity through the adapter's owner, cast to
 * FriendRequestHandler, then show a loading message and ask the activity to create a room for the
 * friend's user key and name. When the friend is null or offline, a short toast is shown instead
 * and no room is requested.
 */
package app.adapter;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.FriendRequestHandler;
import com.pelverex.ai.FriendListActivity;
import com.pelverex.ai.model.Friend;

public final class InviteClickListener implements View.OnClickListener {
    public final MultiTypeAdapter owner;
    public final Friend friend;
    public final int type;

    public InviteClickListener(MultiTypeAdapter adapter, Friend friend, int type) {
        this.owner = adapter;
        this.friend = friend;
        this.type = type;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 is special-cased; every other value falls through to the interpretation branch.
        switch (this.type) {
            case 0: {
                // The cast assumes the adapter's owner is a FriendRequestHandler; a null owner
                // makes the tap do nothing.
                FriendRequestHandler handler = (FriendRequestHandler) this.owner.owner;
                if (handler != null) {
                    FriendListActivity activity = handler.activity;
                    Friend friend = this.friend;
                    if (friend != null && friend.isOnline()) {
                        // The room is requested with the user key, while the debug log also
                        // records the raw user id next to it.
                        String recipientId = friend.getUserKey();
                        String recipientName = friend.getName();
                        Log.d("FriendListActivity", androidx.recyclerview.widget.TextHelpers.g("发起通话邀请，好友ID: ", recipientId, ", 名称: ", recipientName, ", 原始ID: ").append(friend.getUserid()).toString());
                        // The loading message is shown before createRoom, so it is already visible
                        // while the room is being requested.
                        activity.showLoading("正在创建通话房间...");
                        activity.createRoom(recipientId, recipientName, "speak_double");
                    } else {
                        Toast.makeText(activity, "好友不在线，无法发起通话", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default: {
                FriendRequestHandler handler2 = (FriendRequestHandler) this.owner.owner;
                if (handler2 != null) {
                    FriendListActivity activity = handler2.activity;
                    Friend friend = this.friend;
                    if (friend != null && friend.isOnline()) {
                        // Same steps as the call branch, differing only in the log text, the
                        // loading message and the room kind.
                        String recipientId = friend.getUserKey();
                        String recipientName = friend.getName();
                        Log.d("FriendListActivity", androidx.recyclerview.widget.TextHelpers.g("发起同声传译邀请，好友ID: ", recipientId, ", 名称: ", recipientName, ", 原始ID: ").append(friend.getUserid()).toString());
                        activity.showLoading("正在创建同声传译房间...");
                        activity.createRoom(recipientId, recipientName, "simultaneous");
                    } else {
                        Toast.makeText(activity, "好友不在线，无法发起同声传译", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }
}
