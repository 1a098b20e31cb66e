/*
 * Click listener for MainActivity: the mode picks which static onCreate handler a click is
 * forwarded to, with the activity and the clicked view as arguments. The class keeps no other
 * state.
 */
package com.pelverex.ai;

import android.view.View;

public final class HexUtil implements View.OnClickListener {
    /**
     * Fixed at construction; it chooses the handler for every click on the view this listener is
     * attached to.
     */
    public final int mode;
    public final MainActivity activity;

    public HexUtil(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity a = this.activity;
        // Mode numbers don't follow the handler suffixes: mode 3 calls onCreate$lambda$100 and
        // mode 13 calls onCreate$lambda$20, so check the table instead of assuming. Any mode
        // outside 0 to 15 goes to onCreate$lambda$12.
        switch (this.mode) {
            case 0: MainActivity.onCreate$lambda$5(a, v); return;
            case 1: MainActivity.onCreate$lambda$15(a, v); return;
            case 2: MainActivity.onCreate$lambda$16(a, v); return;
            case 3: MainActivity.onCreate$lambda$100(a, v); return;
            case 4: MainActivity.onCreate$lambda$18(a, v); return;
            case 5: MainActivity.onCreate$lambda$19(a, v); return;
            case 6: MainActivity.onCreate$lambda$101(a, v); return;
            case 7: MainActivity.onCreate$lambda$6(a, v); return;
            case 8: MainActivity.onCreate$lambda$7(a, v); return;
            case 9: MainActivity.onCreate$lambda$8(a, v); return;
            case 10: MainActivity.onCreate$lambda$9(a, v); return;
            case 11: MainActivity.onCreate$lambda$10(a, v); return;
            case 12: MainActivity.onCreate$lambda$11(a, v); return;
            case 13: MainActivity.onCreate$lambda$20(a, v); return;
            case 14: MainActivity.onCreate$lambda$13(a, v); return;
            case 15: MainActivity.onCreate$lambda$14(a, v); return;
            default: MainActivity.onCreate$lambda$12(a, v); return;
        }
    }
}
