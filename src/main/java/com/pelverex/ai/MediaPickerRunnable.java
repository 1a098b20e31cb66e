/*
 * Launches a capture or picker intent for CustomerServiceActivity, chosen by kind, and hides the
 * activity's status text for any other kind. Camera and video capture first check that some app
 * can handle the intent. They then create a file in the activity's media cache directory, named
 * with the current time, store its absolute path in pendingMediaPath, and pass a FileProvider URI
 * as EXTRA_OUTPUT so the capture is written there. Results return under request codes 1001 photo,
 * 1002 video, 1003 gallery image and 1004 gallery video, which the activity's result handling has
 * to match.
 */
package com.pelverex.ai;

public final class MediaPickerRunnable implements Runnable {
    /**
     * 0 photo capture, 1 video capture, 2 pick an image, 3 pick a video; any other value hides the
     * status text.
     */
    public final int kind;
    public final CustomerServiceActivity activity;

    public MediaPickerRunnable(CustomerServiceActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Holds the content URI handed to the capture app; null after a setup failure, in which
        // case nothing is launched.
        android.net.Uri authority;
        CustomerServiceActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    android.content.Intent cameraIntent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // When no app resolves the capture intent, only the no-camera toast is shown.
                    if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                        try {
                            java.io.File dir = activity.getMediaCacheDir();
                            // The name has the form chat_img_<millis>.jpg, so successive captures
                            // get distinct files.
                            java.io.File imgFile = new java.io.File(dir, "chat_img_" + System.currentTimeMillis() + ".jpg");
                            // The capture app writes through the URI instead of returning a path,
                            // so the path is kept here for the result handler to find the file.
                            activity.pendingMediaPath = imgFile.getAbsolutePath();
                            // The authority is the package name plus ".fileprovider", and it must
                            // match the provider declared for the app.
                            authority = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imgFile);
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("创建临时图片失败: "), "CustomerService");
                            authority = null;
                        }
                        // When the URI could not be made, the request ends quietly after logging,
                        // with no toast.
                        if (authority != null) {
                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, authority);
                            activity.startActivityForResult(cameraIntent, 1001);
                        }
                    } else {
                        android.widget.Toast.makeText(activity, "没有可用的相机应用", android.widget.Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 1:
                {
                    android.content.Intent videoIntent = new android.content.Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                    if (videoIntent.resolveActivity(activity.getPackageManager()) != null) {
                        try {
                            java.io.File dir = activity.getMediaCacheDir();
                            java.io.File vidFile = new java.io.File(dir, "chat_vid_" + System.currentTimeMillis() + ".mp4");
                            activity.pendingMediaPath = vidFile.getAbsolutePath();
                            authority = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", vidFile);
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("创建临时视频失败: "), "CustomerService");
                            authority = null;
                        }
                        if (authority != null) {
                            videoIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, authority);
                            // EXTRA_VIDEO_QUALITY 1 asks the recorder for high quality; 0 would be
                            // low.
                            videoIntent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            activity.startActivityForResult(videoIntent, 1002);
                        }
                    } else {
                        android.widget.Toast.makeText(activity, "没有可用的相机应用", android.widget.Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 2:
                {
                    // Picks from the external images collection; the result comes back under 1003
                    // with the chosen item's URI.
                    android.content.Intent galleryIntent = new android.content.Intent(
                            android.content.Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    galleryIntent.setType("image/*");
                    activity.startActivityForResult(galleryIntent, 1003);
                    return;
                }
            case 3:
                {
                    // Same as the image picker, but for videos, with result code 1004.
                    android.content.Intent videoPickIntent = new android.content.Intent(
                            android.content.Intent.ACTION_PICK,
                            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    videoPickIntent.setType("video/*");
                    activity.startActivityForResult(videoPickIntent, 1004);
                    return;
                }
            default:
                {
                    // statusText may be null, so it is only hidden when present.
                    android.view.View statusView = activity.statusText;
                    if (statusView != null) {
                        statusView.setVisibility(android.view.View.GONE);
                    }
                    return;
                }
        }
    }
}
