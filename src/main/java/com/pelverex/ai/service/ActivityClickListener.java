/*
 * Click listener that opens a legal page for its activity: kind 0 calls App.openPrivacyPolicy, and
 * any other kind calls App.openServiceAgreement.
 */
package com.pelverex.ai.service;

import android.app.Activity;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int value) {
        this.kind = value;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                App.openPrivacyPolicy(this.activity, view);
                break;
            default:
                App.openServiceAgreement(this.activity, view);
                break;
        }
    }
}
