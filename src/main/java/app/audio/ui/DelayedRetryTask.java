/*
 * A Runnable posted by VlcVideoFragment; which constructor is used decides the job. The (owner,
 * String, boolean) form makes a retry and the (owner, boolean, String) form makes an overlay
 * update. For a retry, message is the stream URL and visible is the flag handed to playRtspVideo.
 */
package app.audio.ui;

/**
 * Task type 0 retries playback; task type 1 shows or hides the status overlay.
 */
public final class DelayedRetryTask implements Runnable {

    public final VlcVideoFragment owner;
    public final String message;
    public final boolean visible;
    public final int taskType;

    public DelayedRetryTask(VlcVideoFragment owner, String message, boolean z) {
        this.taskType = 0;
        this.owner = owner;
        this.message = message;
        this.visible = z;
    }

    public DelayedRetryTask(VlcVideoFragment owner, boolean z, String message) {
        this.taskType = 1;
        this.owner = owner;
        this.visible = z;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                VlcVideoFragment fragment = owner;
                // The retry is dropped once the view is gone or the user has stopped, so a post
                // that arrives after closing cannot reopen the stream.
                if (fragment.isViewAlive() && !fragment.stopRequested) {
                    android.util.Log.d("VLCVideoFragment", "延迟重试播放，等待WiFi IP分配");
                    fragment.playRtspVideo(this.message, visible);
                }
                return;
            }
            default: {
                VlcVideoFragment fragment = owner;
                if (fragment.contentView != null) {
                    fragment.contentView.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                // The text is replaced only when showing and the message is non-empty. Hiding, or
                // passing null or an empty message, keeps the previous status text.
                if (visible && fragment.statusText != null) {
                    String text = this.message;
                    if (text != null && !text.isEmpty()) {
                        fragment.statusText.setText(this.message);
                    }
                }
                return;
            }
        }
    }
}
