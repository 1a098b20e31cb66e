/*
 * Handles clicks for a held AlertDialog target, choosing by kind. Every kind,
 * including 1 and 2 (the DeviceSelectActivity scan and connect-success dialogs), calls dismiss on
 * the target.
 */
package com.pelverex.ai;

import android.view.View;

/**
 * 按 kind 分派的点击回调：多数直接关闭所持对话框.
 */
public final class DialogDismissClickListener implements View.OnClickListener {

    public final int kind;
    public final androidx.appcompat.app.AlertDialog target;

    public DialogDismissClickListener(androidx.appcompat.app.AlertDialog target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        androidx.appcompat.app.AlertDialog target = this.target;
        switch (kind) {
            case 0:
                target.dismiss();
                break;
            case 1:
                target.dismiss();
                break;
            case 2:
                target.dismiss();
                break;
            case 3:
                target.dismiss();
                break;
            case 4:
                target.dismiss();
                break;
            case 5:
                target.dismiss();
                break;
            case 6:
                target.dismiss();
                break;
            case 7:
                target.dismiss();
                break;
            case 8:
                target.dismiss();
                break;
            // Reached by kind 9 and by any value outside 0–8, so an unknown kind still dismisses
            // instead of doing nothing.
            default:
                target.dismiss();
                break;
        }
    }
}
