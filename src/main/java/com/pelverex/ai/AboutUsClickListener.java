/*
 * Routes clicks on the about screen by a code fixed at construction. Code 0 opens the open-source
 * licenses screen, 1 closes the activity, and 2 and any other code open AgreementActivity on the
 * privacy policy or the service agreement. Each agreement is passed as a title and a bundled asset
 * URL in the extra_agreement_title and extra_agreement_url extras.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

public final class AboutUsClickListener implements View.OnClickListener {
    public final int action;
    public final AboutUsActivity activity;

    public AboutUsClickListener(AboutUsActivity aboutUsActivity, int i) {
        this.action = i;
        this.activity = aboutUsActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        AboutUsActivity aboutUsActivity = this.activity;
        switch (i) {
            case 0:
                aboutUsActivity.getClass();
                aboutUsActivity.startActivity(new Intent(aboutUsActivity, (Class<?>) OpenSourceLicensesActivity.class));
                return;
            case 1:
                aboutUsActivity.finish();
                return;
            case 2:
                aboutUsActivity.getClass();
                Intent intent = new Intent(aboutUsActivity, AgreementActivity.class);
                intent.putExtra("extra_agreement_title", "隐私政策");
                intent.putExtra("extra_agreement_url", "file:///android_asset/agreement/privacy_policy.html");
                aboutUsActivity.startActivity(intent);
                return;
            // Any code other than 0 to 2 opens the service agreement.
            default:
                aboutUsActivity.getClass();
                Intent intent2 = new Intent(aboutUsActivity, AgreementActivity.class);
                intent2.putExtra("extra_agreement_title", "用户服务协议");
                intent2.putExtra("extra_agreement_url", "file:///android_asset/agreement/service_agreement.html");
                aboutUsActivity.startActivity(intent2);
                return;
        }
    }
}
