/*
 * Routes one of three click actions on the urine analyzer screen, chosen by the type code given at
 * construction: 0 closes the activity, 1 toggles detection, and any other value starts passing on
 * the finished results. The listener keeps no state of its own. It reads and changes the
 * activity's detection flag, views, results list and person id directly.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

public final class UrineAnalyzerClickListener implements View.OnClickListener {
    public final int type;
    public final UrineAnalyzerActivity activity;

    public UrineAnalyzerClickListener(UrineAnalyzerActivity urineAnalyzerActivity, int type) {
        this.type = type;
        this.activity = urineAnalyzerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any type other than 0 or 1 falls to the default branch, so codes 2 and 7 behave the
        // same.
        switch (this.type) {
            case 0:
                UrineAnalyzerActivity activity = this.activity;
                activity.finish();
                return;
            case 1:
                UrineAnalyzerActivity urineAnalyzerActivity = this.activity;
                // While detection is running, a second click stops it. It clears the flag,
                // restores the start button and status text, and hides the progress indicator (8
                // is View.GONE). startDetection is not called on this path, so all stop work
                // happens in these lines.
                if (urineAnalyzerActivity.checking) {
                    urineAnalyzerActivity.checking = false;
                    urineAnalyzerActivity.startButton.setText("\u5f00\u59cb\u68c0\u6d4b");
                    urineAnalyzerActivity.startButton.setBackgroundResource(R.drawable.jc);
                    urineAnalyzerActivity.checkStatusText.setText("\u68c0\u6d4b\u72b6\u6001: \u5df2\u505c\u6b62");
                    urineAnalyzerActivity.progressBar.setVisibility(View.GONE);
                    return;
                }
                urineAnalyzerActivity.startUrineCheck();
                return;
            default:
                UrineAnalyzerActivity activity2 = this.activity;
                // Without results there is nothing to pass on, so a short toast (duration 0) is
                // shown instead.
                if (activity2.resultMap.isEmpty()) {
                    Toast.makeText(activity2, "\u6682\u65e0\u68c0\u6d4b\u7ed3\u679c", Toast.LENGTH_SHORT).show();
                    return;
                }
                String personId = activity2.selectedPersonId;
                // With no person chosen yet, a picker over all stored test persons opens first. A
                // UrineAnalyzerRunnable and a UrineAnalyzerCallback are handed to it along with
                // the activity.
                if (personId == null) {
                    AppUtils.showPersonPickerDialog(activity2, activity2.sessionManager.loadAll(), false, "\u6d4b\u8bd5\u4eba", new UrineAnalyzerRunnable(activity2, 4), null, new UrineAnalyzerCallback(activity2, 0));
                    return;
                } else {
                    // With a known person, the tongue photo dialog opens. Its prompt text depends
                    // on whether a tongue photo already exists for that person, and
                    // UrineAnalyzerRunnable codes 0 and 1 are passed as its two actions.
                    AppUtils.showTonguePhotoDialog(activity2, !HexUtil.hasTonguePhoto(activity2, personId) ? "\u8bf7\u62cd\u6444\u60a8\u7684\u820c\u82d4\u7167\u7247\uff0c\u4ee5\u4fbfAI\u95ee\u8bca\u7ed3\u5408\u820c\u8c61\uff08\u820c\u8d28\u3001\u820c\u82d4\u989c\u8272\u4e0e\u539a\u8584\uff09\u8fdb\u884c\u66f4\u51c6\u786e\u7684\u5065\u5eb7\u5206\u6790\u3002\u5efa\u8bae\uff1a\u81ea\u7136\u5149\u4e0b\u3001\u81ea\u7136\u4f38\u51fa\u820c\u5934\u3001\u820c\u9762\u5e73\u5c55\uff0c\u907f\u514d\u521a\u8fdb\u98df\u6709\u8272\u98df\u7269\u6216\u521a\u5237\u820c\u3002" : "\u672c\u6b21\u68c0\u6d4b\u9700\u91cd\u65b0\u62cd\u6444\u820c\u82d4\u7167\u7247\uff0c\u4ee5\u786e\u4fddAI\u95ee\u8bca\u7ed3\u5408\u5f53\u524d\u820c\u8c61\u8fdb\u884c\u51c6\u786e\u5206\u6790\u3002", new UrineAnalyzerRunnable(activity2, 0), new UrineAnalyzerRunnable(activity2, 1));
                    return;
                }
        }
    }
}
