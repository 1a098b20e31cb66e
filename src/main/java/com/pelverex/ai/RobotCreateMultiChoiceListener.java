/*
 * Mirrors each tick in the tag dialog into the shared boolean array, which the dialog's confirm
 * handler later reads.
 */
package com.pelverex.ai;

import android.content.DialogInterface;

public final class RobotCreateMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checkedItems;

    public RobotCreateMultiChoiceListener(final boolean[] checkedItems) {
        this.checkedItems = checkedItems;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n, final boolean b) {
        // n is the item index, which matches the position in the array.
        this.checkedItems[n] = b;
    }
}
