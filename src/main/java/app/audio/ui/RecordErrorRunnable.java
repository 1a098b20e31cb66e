/*
 * Runs on the main thread to apply one of two UI reactions to BleAudioFragment, chosen by type.
 * Type 0 marks a recording start as failed, resets the start and stop buttons and shows the
 * message as a long toast. Any other value calls the adapter and shows the message through the
 * fragment's toast helper.
 */
package app.audio.ui;

import android.widget.Toast;

import com.pelverex.ai.R;

/**
 * 在主线程更新录音状态并显示提示信息
 */
public final class RecordErrorRunnable implements Runnable {//按钮的状态设置与提示信息显示
    public final BleAudioFragment fragment;
    public final String message;

    /**
     * type selects the branch: 0 is the recording start failure, and every other value takes the
     * generic path.
     */
    public RecordErrorRunnable(BleAudioFragment fragment, String message, int type) {
        this.type = type;
        this.fragment = fragment;
        this.message = message;
    }
    public final int type;

    @Override

    public final void run() {
        switch (type) {
            case 0:
                BleAudioFragment fragmentInstance = this.fragment;
                // Each view is null-checked on its own, so a missing view skips only its own
                // update.
                if (fragmentInstance.statusText != null) {
                    fragmentInstance.statusText.setText("录音启动失败，请重试");
                    int errorColor = fragmentInstance.getResources().getColor(R.color.record_error);
                    fragmentInstance.statusText.setTextColor(errorColor);
                }
                // 恢复按钮状态
                if (fragmentInstance.startButton != null) {
                    // Start is enabled and stop is disabled, which matches the retry prompt in the
                    // status text.
                    fragmentInstance.startButton.setEnabled(true);
                }
                if (fragmentInstance.stopButton != null) {
                    fragmentInstance.stopButton.setEnabled(false);
                }
                // 显示详细错误信息
                Toast.makeText(fragmentInstance.getContext(), message, Toast.LENGTH_LONG).show();
                break;

            default:
                BleAudioFragment fragmentInstance1 = this.fragment;
                if (fragmentInstance1.audioAdapter != null) {
                    fragmentInstance1.audioAdapter.notifyDataSetChanged();
                }
                // The generic path changes no button or status state. It only calls the adapter
                // and shows the message.
                fragmentInstance1.showToast(message);
                break;
        }
    }
}
