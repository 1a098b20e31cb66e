/*
 * Two-step image upload for PostComposeActivity, chained through the same class. With mode 0 it
 * runs on a worker thread, compresses the image at the Uri, and posts a new instance with mode 1
 * and the compressed bytes to the UI thread. Any other mode checks that posting is still active,
 * builds a multipart form from the bytes and the stored token, and enqueues it on the long-timeout
 * client. Responses and errors go to a PostUploadCallback that carries images, title, content and
 * the image index.
 */
package com.pelverex.ai;

import app.speech.RequestCallback;

/**
 * PostComposeActivity 中图片压缩/上传的 Runnable。
 *
 * <p>mode=0：工作线程压缩 Uri 指向的图片，再回到 UI 线程以 mode=1 继续；
 * 其他 mode：UI 线程拿到压缩字节后构造 multipart 请求并上传。
 */
public final class ImageUploadTask implements Runnable {

    public final int mode;
    public final PostComposeActivity activity;
    /**
     * The type depends on mode: an android.net.Uri for mode 0, a byte[] of compressed JPEG data
     * otherwise.
     */
    public final Object payload;
    public final int index;
    public final java.util.ArrayList images;
    public final String title;
    public final String content;

    public ImageUploadTask(PostComposeActivity activity, Object payload, int index,
                     java.util.ArrayList images, String title, String content, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.index = index;
        this.images = images;
        this.title = title;
        this.content = content;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                // 工作线程：压缩单张图片 → 回 UI 线程
                android.net.Uri imageUri = (android.net.Uri) payload;
                final int idx = index;
                byte[] compressed = null;
                try {
                    compressed = com.pelverex.ai.util.AppUtils.compressImage(activity, imageUri);
                } catch (Exception e) {
                    // When compression throws, no upload step is chained; an ErrorToastTask with
                    // this index is posted to the UI thread instead.
                    activity.runOnUiThread(new app.dispatch2.DispatchRunnable(idx, 15, activity));
                    break;
                }
                final byte[] compressedData = compressed;
                // Hands the bytes and the same index, images, title and content to the upload
                // step, which then runs on the UI thread.
                activity.runOnUiThread(new ImageUploadTask(activity, compressedData, idx,
                        images, title, content, 1));
                break;
            }
            default: {
                // 上传
                if (!activity.isPosting) break;
                byte[] compressed = (byte[]) payload;
                final int idx = index;
                if (compressed == null || compressed.length == 0) {
                    // The message numbers images from 1, so index 0 reports "第 1 张".
                    activity.showErrorAndReset("第 " + (idx + 1) + " 张图片读取失败");
                    break;
                }
                android.util.Log.d("PostCompose", "第 " + (idx + 1) + " 张压缩后 " + compressed.length + " 字节");

                // The callback receives the whole image list, title, content and this index, so
                // the response handling knows which image finished.
                RequestCallback callback = new RequestCallback(activity, images, title, content, idx);

                // 手动构建 multipart 请求
                final String fileName = "post.jpg";
                if (compressed.length == 0) {
                    com.pelverex.ai.service.HttpApi.notifyError(callback, "图片数据为空");
                    break;
                }
                okhttp3.RequestBody bodyFile;
                try {
                    // Form part "file" carries the bytes as image/jpeg under the fixed name
                    // post.jpg; external_user_id is filled from the stored token.
                    bodyFile = okhttp3.RequestBody.create(
                            compressed,
                            okhttp3.MediaType.parse("image/jpeg"));
                    okhttp3.MultipartBody body = new okhttp3.MultipartBody.Builder()
                            .setType(okhttp3.MultipartBody.FORM)
                            .addFormDataPart("file", fileName, bodyFile)
                            .addFormDataPart("external_user_id",
                                    com.pelverex.ai.service.RelayHttp.getStoredToken(activity))
                            .build();
                    String url = "https://www.service.example:5001/api/v1/yueyue/upload";
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(url)
                            .post(body)
                            .build();
                    android.util.Log.d("PostApi", "POST " + url + " bytes=" + compressed.length);
                    // The long-timeout client is used because the body can be large; the response
                    // is routed through MultiRoleCallback with role 1.
                    com.pelverex.ai.service.RelayHttp.getLongTimeoutClient()
                            .newCall(request)
                            .enqueue(new com.pelverex.ai.service.MultiRoleCallback(callback, 1));
                } catch (Exception e) {
                    // Errors while building the request go to the same callback as other failures.
                    com.pelverex.ai.service.HttpApi.notifyError(callback, "构建上传请求失败: " + e.getMessage());
                    break;
                }
                break;
            }
        }
    }
}
