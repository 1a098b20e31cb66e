/*
 * Finishes WriteReviewActivity after a review is published: it dismisses the progress dialog,
 * shows a short success toast, returns RESULT_OK and closes. Kind 0 and any other kind run the
 * same steps.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class WriteReviewTask implements Runnable {
    public final int kind;
    public final ReviewCallback callback;

    public WriteReviewTask(ReviewCallback reviewCallback, int i) {
        this.kind = i;
        this.callback = reviewCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WriteReviewActivity writeReviewActivity = this.callback.activity;
                WriteReviewActivity.dismissProgress(writeReviewActivity);
                Toast.makeText(writeReviewActivity, "\u8bc4\u4ef7\u53d1\u5e03\u6210\u529f", Toast.LENGTH_SHORT).show();
                // The result of -1, RESULT_OK, is set before finish so the calling screen receives
                // it with the finished activity.
                writeReviewActivity.setResult(-1);
                writeReviewActivity.finish();
                return;
            default:
                WriteReviewActivity writeReviewActivity2 = this.callback.activity;
                WriteReviewActivity.dismissProgress(writeReviewActivity2);
                Toast.makeText(writeReviewActivity2, "\u8bc4\u4ef7\u53d1\u5e03\u6210\u529f", Toast.LENGTH_SHORT).show();
                writeReviewActivity2.setResult(-1);
                writeReviewActivity2.finish();
                return;
        }
    }
}
