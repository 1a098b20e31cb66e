/*
 * Handles taps on the menu entries of MineActivity, with one listener instance per entry and type
 * selecting the action. Most types just start another activity from MineActivity. Type 0 first
 * checks App's itsid and sends users without one to LoginActivity. Type 8 runs the update check
 * instead of opening a screen.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppUpdateManager;

public final class MineMenuClickListener implements View.OnClickListener {
    /**
     * Fixed for each instance: 0 messages, 1 customer service, 2 about, 3 addresses, 4 to 7 the
     * order lists, 8 update check, and anything else the wake word screen.
     */
    public final int type;
    public final MineActivity activity;

    public MineMenuClickListener(MineActivity mineActivity, int i) {
        this.type = i;
        this.activity = mineActivity;
    }

    @Override
    public final void onClick(View view) {
        MineActivity mineActivity = this.activity;
        switch (type) {
            case 0: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                // A null or empty itsid counts as logged out, so the message center opens only
                // when an id is present. For example, an itsid of "" goes to LoginActivity.
                if (!TextUtils.isEmpty(App.getInstance().getItsid())) {
                    // Resets the static lastUnreadCheckTime to 0 on the way into the message
                    // center. The logged-out path leaves it unchanged.
                    MineActivity.lastUnreadCheckTime = 0L;
                    mineActivity.startActivity(new Intent(mineActivity, MessageCenterActivity.class));
                } else {
                    mineActivity.startActivity(new Intent(mineActivity, LoginActivity.class));
                }
                return;
            }
            case 1: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, CustomerServiceActivity.class));
                return;
            }
            case 2: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, AboutUsActivity.class));
                return;
            }
            case 3: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, AddressActivity.class));
                return;
            }
            case 4: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, WaitPayOrderActivity.class));
                return;
            }
            case 5: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, WaitShipActivity.class));
                return;
            }
            case 6: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, WaitReviewActivity.class));
                return;
            }
            case 7: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, AfterSaleActivity.class));
                return;
            }
            case 8: {
                AppUpdateManager appUpdateManager = mineActivity.updateManager;
                // updateManager may be null, in which case the tap does nothing.
                if (appUpdateManager != null) {
                    appUpdateManager.startCheckUpdate(mineActivity);
                }
                return;
            }
            // Covers type 9 and every other value not listed above.
            default: {
                int count = MineActivity.unreadCount;
                mineActivity.getClass();
                mineActivity.startActivity(new Intent(mineActivity, VoiceWakeWordActivity.class));
                return;
            }
        }
    }
}
