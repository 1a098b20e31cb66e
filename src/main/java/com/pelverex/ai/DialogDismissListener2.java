/*
 * Dismisses the AlertDialog it was built with when the view is clicked. The code picks a branch,
 * but every branch reads a static value from a different activity and then calls dismiss. All
 * codes therefore behave the same, including any value past 7, which takes the default branch.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import java.util.regex.Pattern;

public final class DialogDismissListener2 implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; the result is always a dismiss.
     */
    public final int code;
    /**
     * Must be non-null, since every branch calls dismiss on it.
     */
    public final Dialog dialog;

    public DialogDismissListener2(Dialog alertDialog, int i) {
        this.code = i;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (this.code) {
            case 0:
                int i = ChangingPasswordActivity.DEFAULT_INDEX;
                dialog.dismiss();
                return;
            case 1:
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                dialog.dismiss();
                return;
            case 2:
                int i2 = CustomerServiceActivity.MODE_DEFAULT;
                dialog.dismiss();
                return;
            case 3:
                int i3 = MatchesActivity.INITIAL_VALUE;
                dialog.dismiss();
                return;
            case 4:
                dialog.dismiss();
                return;
            case 5:
                String[] strArr = RobotMemoryActivity.categoryLabels;
                dialog.dismiss();
                return;
            case 6:
                int i5 = SimultaneousInterpretationActivity.INIT_VALUE;
                dialog.dismiss();
                return;
            case 7:
                int i6 = SimultaneousInterpretationActivity.INIT_VALUE;
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
