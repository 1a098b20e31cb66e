/*
 * Shows a short toast on the UserProfileActivity held as the DispatchingCallback's secondary
 * object. Kind 0 shows one message and any other kind shows a second one.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class UserProfileToastTask implements Runnable {
    public final int kind;
    public final DispatchingCallback holder;

    public UserProfileToastTask(DispatchingCallback dispatchingCallback, int n) {
        this.kind = n;
        this.holder = dispatchingCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The cast requires secondary to be a UserProfileActivity; any other type throws
                // ClassCastException when the task runs.
                Toast.makeText((UserProfileActivity) this.holder.secondary, "\u7f51\u7edc\u5f02\u5e38", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText((UserProfileActivity) this.holder.secondary, "\u89e3\u6790\u5931\u8d25", Toast.LENGTH_SHORT).show();
    }
}
