/*
 * Click handler for the add-friend screen, with mode choosing the action: 0 closes the screen, 1
 * validates the typed phone number and starts the friend request on a new thread, and any other
 * mode reloads the request list. The activity's initialized flag guards the send, so while it
 * stays set, further send clicks do nothing.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.util.NumericCodeValidator;

public final class AddFriendClickListener implements View.OnClickListener {
    public final int mode;
    public final AddFriendActivity activity;

    public AddFriendClickListener(AddFriendActivity addFriendActivity, int i10) {
        this.mode = i10;
        this.activity = addFriendActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AddFriendActivity addFriendActivity = this.activity;
        switch (this.mode) {
            case 0:
                addFriendActivity.finish();
                break;
            case 1:
                // Once a request has started, initialized stays true, so repeated taps start no
                // further threads unless other code clears the flag.
                if (!addFriendActivity.initialized) {
                    String phone = f_2.i(addFriendActivity.phoneInput);
                    if (phone.isEmpty()) {
                        Toast.makeText(addFriendActivity, "\u8bf7\u8f93\u5165\u5bf9\u65b9\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
                    } else if (!NumericCodeValidator.isValidNumeric(phone)) {
                        Toast.makeText(addFriendActivity, "\u53f7\u7801\u683c\u5f0f\u4e0d\u5bf9\uff086-20 \u4f4d\u6570\u5b57\uff09", Toast.LENGTH_SHORT).show();
                    } else {
                        // The flag is set before the thread starts, so a second tap that arrives
                        // while the request is still running is ignored.
                        addFriendActivity.initialized = true;
                        addFriendActivity.setSendingState(false);
                        // Send the friend request off the main thread
                        new Thread(new TaskRunnable2(addFriendActivity, 3, phone)).start();
                    }
                }
                break;
            default:
                addFriendActivity.loadRequests();
                break;
        }
    }
}
