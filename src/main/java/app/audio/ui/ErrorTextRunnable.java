/*
 * Sets a fixed error message on a TextView, chosen by the action number: 0 for an uploader that is
 * not initialised, 1 for a network client that is not initialised, 2 for an empty mind-map
 * download body, and 3 or any other number for a failed mind-map image parse.
 */
package app.audio.ui;

import android.widget.TextView;

public final class ErrorTextRunnable implements Runnable {

    public final int action;
    public final TextView textView;


    public ErrorTextRunnable(TextView textView, int action) {
        this.action = action;
        this.textView = textView;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                textView.setText("文件上传器未初始化");
                break;
            case 1:
                textView.setText("网络客户端未初始化");
                break;
            case 2:
                textView.setText("下载思维导图图片失败: 空响应体");
                break;
            case 3:
            default:
                textView.setText("解析思维导图图片失败");
                break;
        }
    }
}
