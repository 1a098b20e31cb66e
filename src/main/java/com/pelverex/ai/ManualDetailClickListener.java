/*
 * Click handler for ManualDetailActivity: kind 0 finishes the activity, and any other kind
 * dismisses loadingDialog when it exists or otherwise calls releaseResources.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.view.View;

import java.util.regex.Pattern;

public final class ManualDetailClickListener implements View.OnClickListener {
    public final int kind;
    public final ManualDetailActivity activity;

    public ManualDetailClickListener(ManualDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ManualDetailActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Pattern pattern = ManualDetailActivity.imagePattern;
                activity.finish();
                return;
            }
            default: {
                // releaseResources runs only when no loading dialog is set; an existing dialog is
                // only dismissed.
                Dialog dialog = activity.loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                } else {
                    activity.releaseResources();
                }
                return;
            }
        }
    }
}
