/*
 * Runnable that finishes a refund submission on the RefundDetailActivity screen; mode 0 is failure
 * and any other value is success. The activity is reached through listener.secondary, which must
 * be a RefundDetailActivity or the cast throws.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import app.dispatch2.MultiCallback;

public final class RefundSubmitCallback implements Runnable {

    public final int           mode;
    public final MultiCallback listener;
    public final TextView            submitButton;

    public RefundSubmitCallback(MultiCallback ctx, TextView btn, int status) {
        this.mode = status;
        this.listener = ctx;
        this.submitButton = btn;
     }


    @Override
    public final void run() {

        switch(mode){

              case 0:
              {
                     MultiCallback activity1 = this.listener;
                     activity1.getClass();
                     TextView submitBtn1 = this.submitButton;
                     // Failure restores the button label and re-enables the button, so the user
                     // can submit again.
                     submitBtn1.setText("提交");
                     submitBtn1.setEnabled(true);
                     Toast.makeText((RefundDetailActivity) activity1.secondary, "提交失败", Toast.LENGTH_SHORT).show();

              }
                     break;
             default:
                    {
                    MultiCallback activity0 = this.listener;
                    activity0.getClass();
                    TextView submitBtn0 = this.submitButton;
                    // Success does not re-enable the button; it relabels it, shows the toast and
                    // then finishes the activity.
                    submitBtn0.setText("已提交");
                    Activity activity2 = (RefundDetailActivity) activity0.secondary;
                    Toast.makeText(activity2, "提交成功", Toast.LENGTH_SHORT).show();
                    activity2.finish();
                   }
                    break;
        }
       }
}
