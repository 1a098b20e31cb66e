/*
 * Answer to one review image upload of WriteReviewActivity. The server replies with the stored
 * file name (possibly quoted or bracketed, as for the avatar upload); a .jpg/.png name is added to
 * uploadedUrls, comma-separated, and the chain goes on with the next index on the UI thread. A
 * failed upload is logged and skipped the same way, so the review is still submitted.
 */
package upload;

import android.util.Log;

import com.pelverex.ai.WriteReviewActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class PostUploadCallback implements Callback {
    public final WriteReviewActivity activity;
    public final int index;
    public final String itsid;
    public final String buyerSay;
    public final ArrayList images;

    public PostUploadCallback(WriteReviewActivity activity, int index, String itsid, String buyerSay, ArrayList images) {
        this.activity = activity;
        this.index = index;
        this.itsid = itsid;
        this.buyerSay = buyerSay;
        this.images = images;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e("WriteReviewActivity", "图片上传失败(" + (index + 1) + "): " + e.getMessage());
        next();
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        String body = response.body() != null ? response.body().string() : "";
        String fileName = body.trim().replace("\"", "").replace("[", "").replace("]", "").replace("{", "").replace("}", "");
        Log.d("WriteReviewActivity", "图片上传返回(" + (index + 1) + "): HTTP=" + response.code() + ", 文件名=" + fileName);
        if (response.isSuccessful() && (fileName.endsWith(".jpg") || fileName.endsWith(".png"))) {
            synchronized (activity.uploadedUrls) {
                if (activity.uploadedUrls.length() > 0) {
                    activity.uploadedUrls.append(",");
                }
                activity.uploadedUrls.append(fileName);
            }
        }
        next();
    }

    private void next() {
        activity.runOnUiThread(() -> activity.uploadImageAt(index + 1, itsid, buyerSay, images));
    }
}
