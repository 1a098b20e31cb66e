/*
 * Shows one snapshot of downloaded and total bytes in the model download dialog, setting both its
 * progress bar and its status text. It touches views, so it has to run on the UI thread. It does
 * nothing once the dialog is null or no longer showing, which drops updates that arrive after the
 * dialog closes.
 */
package com.pelverex.ai;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUpdateTask implements Runnable {

    /**
     * Its quaternary field holds the MainActivity that owns the dialog; run casts it.
     */
    public final L4.ComponentHolder owner;

    public final long total;

    public final ProgressBar progressBar;

    public final long downloaded;

    public final TextView statusText;

    public final String label;

    public ProgressUpdateTask(L4.ComponentHolder playbackHolder, long total, ProgressBar progressBar, long downloaded, TextView textView, String str) {
        this.owner = playbackHolder;
        this.total = total;
        this.progressBar = progressBar;
        this.downloaded = downloaded;
        this.statusText = textView;
        this.label = str;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = (MainActivity) this.owner.quaternary;
        if (MainActivity.getModelDownloadDialog(mainActivity) == null || !MainActivity.getModelDownloadDialog(mainActivity).isShowing()) {
            return;
        }
        long total = this.total;
        long downloaded = this.downloaded;
        // A positive total gives a determinate bar. A total of zero or less means the size is
        // unknown, and the bar is left as it is.
        if (total > 0) {
            ProgressBar progressBar = this.progressBar;
            progressBar.setIndeterminate(false);
            // The product is computed in long before the int cast. For example, 30 MB of 120 MB
            // gives 31457280*100/125829120 = 25.
            progressBar.setProgress((int) ((downloaded * 100) / total));
            // Sizes are shown in whole MiB through integer division by 1048576, so 1.5 MiB shows
            // as 1.
            this.statusText.setText(this.label + "  " + (downloaded / 1048576) + "/" + (total / 1048576) + " MB");
            return;
        }
        // With no known total only the downloaded amount is shown, for example the label followed
        // by 12 MB.
        TextView textView = this.statusText;
        StringBuilder builder = refreshReviews.MessageCodeMapper.builderOf(this.label, "  ");
        builder.append(downloaded / 1048576);
        builder.append(" MB");
        textView.setText(builder.toString());
    }
}
