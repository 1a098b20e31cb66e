/*
 * Callbacks FriendClickListener calls on accept or reject taps.
 */
package app.adapter;

import com.pelverex.ai.model.Friend;

public interface FriendActionListener {
        void onAccept(Friend friend);
        void onReject(Friend friend);
    }
