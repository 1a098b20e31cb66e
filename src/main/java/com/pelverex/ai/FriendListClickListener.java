/*
 * Click listener for the friend list screen: mode 0 closes the activity, and any other mode opens
 * a popup menu of friend actions anchored on the clicked view.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.PopupMenu;

public final class FriendListClickListener implements View.OnClickListener {
    public final int mode;
    public final FriendListActivity activity;

    public FriendListClickListener(FriendListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Object a = this.activity;
        switch (this.mode) {
            case 0: { int o = FriendListActivity.DEFAULT_MODE; ((FriendListActivity) a).finish(); return; }
            // Each click builds a new popup from menu_friend_actions, and its item clicks go to
            // FriendMenuItemClickListener in mode 0.
            default: { int o = FriendListActivity.DEFAULT_MODE; PopupMenu popup = new PopupMenu((FriendListActivity) a, v); popup.getMenuInflater().inflate(R.menu.menu_friend_actions, popup.getMenu()); popup.setOnMenuItemClickListener(new FriendMenuItemListener((FriendListActivity) a, 0)); popup.show(); return; }
        }
    }

}
