/*
 * Carries up to six values for one of four UI jobs and runs the job chosen by kind. Kind 0 opens a
 * room screen after an invite succeeds, kind 1 fills the order detail progress steps, kind 2
 * forwards WeChat login data to WeChatBindPhoneActivity, and any other kind loads a video
 * thumbnail. The generic constructor stores Strings under a kind chosen by the caller, while the
 * FileFragment constructor always sets kind 3 and stores objects in value and tertiary. The
 * thumbnail job calls FileFragment's download and frame-extraction methods inline and sends only
 * the final scaled bitmap through runOnUiThread.
 */
package com.pelverex.ai;

import android.view.View;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.fragment.FileItem;
import sytafen.retrofit2.MultiCallbackHolder;
import app.audio.ui.FileFragment;
import L4.ComponentHolder;

import java.io.File;
import java.util.Locale;

/**
 * Multi-purpose task runnable that handles different types of UI tasks.
 */
public final class UiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value other than 0, 1 and 2 takes the thumbnail branch.
     */
    public final int kind;
    public final Object target;
    public final String text;
    public final String secondary;
    /**
     * Declared as Object because the FileFragment constructor stores a FileItem here while the
     * generic constructor stores a String; each branch casts it to the type it expects.
     */
    public final Object value;
    public final String extra;
    /**
     * Holds an ImageView for the thumbnail job and a String for every other job.
     */
    public final Object tertiary;

    /**
     * Arguments are not stored under matching names: thumbnailPath goes to text, taskId goes to
     * secondary (which the thumbnail branch reads as the video path), and videoUrl goes to extra.
     */
    public UiTaskRunnable(FileFragment fileFragment, FileItem fileItem, String thumbnailPath, String taskId, ImageView imageView, String videoUrl) {
        this.kind = 3;
        this.target = fileFragment;
        this.value = fileItem;
        this.text = thumbnailPath;
        this.secondary = taskId;
        this.tertiary = imageView;
        this.extra = videoUrl;
    }

    public UiTaskRunnable(Object target, String text, String secondary, String extra, String value, String tertiary, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.secondary = secondary;
        this.extra = extra;
        this.value = value;
        this.tertiary = tertiary;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MultiCallbackHolder callbackHolder = (MultiCallbackHolder) this.target;
                callbackHolder.getClass();
                Log.d("FriendListActivity", "邀请发送成功: " + this.text);
                ComponentHolder componentHolder = (ComponentHolder) callbackHolder.c;
                FriendListActivity friendListActivity = (FriendListActivity) componentHolder.quaternary;
                int mode = FriendListActivity.DEFAULT_MODE;
                friendListActivity.dismissLoading();
                // Any room type other than exactly speak_double, including null, opens
                // SimultaneousInterpretationActivity.
                boolean isSpeakDouble = "speak_double".equals(this.secondary);
                // The launching context is the FriendListActivity reached through
                // componentHolder.quaternary, the same activity whose loading state was just
                // dismissed.
                Context context = (FriendListActivity) componentHolder.quaternary;
                Intent intent = isSpeakDouble
                        ? new Intent(context, SpeakDoubleActivity.class)
                        : new Intent(context, SimultaneousInterpretationActivity.class);
                // The extras map extra to the room id, value to the target user id, tertiary to
                // the user name and secondary to the room type.
                intent.putExtra("ROOM_ID", this.extra);
                intent.putExtra("TARGET_USER_ID", (String) this.value);
                intent.putExtra("TARGET_USER_NAME", (String) this.tertiary);
                intent.putExtra("ROOM_TYPE", this.secondary);
                context.startActivity(intent);
                return;
            }
            case 1: {
                OrderDetailActivity orderDetailActivity = ((OrderResponseCallback) this.target).activity;
                // The values 0 and 8 are View.VISIBLE and View.GONE; step one is always shown.
                orderDetailActivity.stepOneView.setVisibility(View.VISIBLE);
                // Step two shows when either the order number (text) or the order time (secondary)
                // is non-empty, while the time label itself hides only when the time is empty.
                boolean hasOrderInfo = !TextUtils.isEmpty(this.text) || !TextUtils.isEmpty(this.secondary);
                orderDetailActivity.stepTwoView.setVisibility(hasOrderInfo ? 0 : 8);
                orderDetailActivity.orderNoText.setText(this.text);
                orderDetailActivity.orderTimeText.setText(this.secondary);
                orderDetailActivity.orderTimeText.setVisibility(TextUtils.isEmpty(this.secondary) ? 8 : 0);
                // Visibility of step three depends only on extra, the pay time.
                orderDetailActivity.stepThreeView.setVisibility(TextUtils.isEmpty(this.extra) ? 8 : 0);
                orderDetailActivity.payTimeText.setText(this.extra);
                String trackingNo = (String) this.value;
                // A null or empty tracking number (value) means no shipment, so step four loses
                // its click listener and the status bar is hidden.
                if (TextUtils.isEmpty(trackingNo)) {
                    orderDetailActivity.payMethodText.setText("商家还未发货");
                    orderDetailActivity.statusBar.setVisibility(View.GONE);
                    orderDetailActivity.stepFourView.setClickable(false);
                    orderDetailActivity.stepFourView.setOnClickListener(null);
                } else {
                    String courierCode = (String) this.tertiary;
                    String courierName;
                    if (courierCode == null) {
                        courierName = "";
                    } else {
                        // 快递公司代码转换为显示名称
                        Locale locale = Locale.ROOT;
                        // Codes are trimmed and lower-cased with Locale.ROOT so matching does not
                        // depend on the device language, and several aliases map to one name, e.g.
                        // " ZTO " becomes "zto" and shows 中通快递.
                        switch (courierCode.trim().toLowerCase(locale)) {
                            case "zhongtong":
                            case "zto":
                                courierName = "中通快递";
                                break;
                            case "yuantong":
                            case "yt":
                            case "yto":
                                courierName = "圆通速递";
                                break;
                            case "jd":
                                courierName = "京东快递";
                                break;
                            case "sf":
                                courierName = "顺丰速运";
                                break;
                            case "yd":
                            case "yunda":
                                courierName = "韵达速递";
                                break;
                            case "dbl":
                                courierName = "德邦快递";
                                break;
                            case "ems":
                                courierName = "EMS";
                                break;
                            case "sto":
                            case "shengtong":
                                courierName = "申通快递";
                                break;
                            case "jtsd":
                                courierName = "极兔速递";
                                break;
                            case "yzpy":
                                courierName = "邮政快递包裹";
                                break;
                            default:
                                // Unknown codes are shown upper-cased but untrimmed, because
                                // courierCode is used here rather than the trimmed value, e.g. "
                                // zjs" gives " ZJS".
                                courierName = courierCode.toUpperCase(locale);
                                break;
                        }
                    }
                    // A null code yields an empty name, so only the tracking number is shown;
                    // otherwise the name and number are passed to TextTruncator.join with a
                    // two-space separator argument.
                    orderDetailActivity.payMethodText.setText(TextUtils.isEmpty(courierName)
                            ? trackingNo : resetPayState.TextTruncator.join(courierName, "  ", trackingNo));
                    orderDetailActivity.statusBar.setVisibility(View.VISIBLE);
                    orderDetailActivity.stepFourView.setClickable(true);
                    // The listener receives the raw courier code, not the display name, together
                    // with the tracking number and the order time.
                    orderDetailActivity.stepFourView.setOnClickListener(new ActionClickListener2(orderDetailActivity, trackingNo, courierCode, this.secondary, 3));
                }
                return;
            }
            case 2: {
                LoginResponseHandler loginResponseHandler = (LoginResponseHandler) this.target;
                loginResponseHandler.getClass();
                int mode = LoginActivity.DEFAULT_MODE;
                LoginActivity loginActivity = loginResponseHandler.activity;
                loginActivity.setLoading(false);
                // The five WeChat values pass through unchanged: text as wxCode, secondary as the
                // nickname, extra as the avatar, value as openid and tertiary as unionid; value
                // and tertiary are cast to String, which holds when the generic constructor built
                // this object.
                Intent intent2 = new Intent(loginActivity, WeChatBindPhoneActivity.class);
                intent2.putExtra("wxCode", this.text);
                intent2.putExtra("wxNickname", this.secondary);
                intent2.putExtra("wxAvatar", this.extra);
                intent2.putExtra("openid", (String) this.value);
                intent2.putExtra("unionid", (String) this.tertiary);
                loginActivity.startActivity(intent2);
                return;
            }
            default: {
                FileFragment fileFragment = (FileFragment) this.target;
                FileItem fileItem = (FileItem) this.value;
                ImageView imageView = (ImageView) this.tertiary;
                String videoUrl = this.extra;
                try {
                    String name = fileItem.name;
                    String path = fileItem.path;
                    // The cache key prefers the path and falls back to the name when the path is
                    // null, empty or equal to the name, e.g. name "a.mp4" with path "/v/a.mp4"
                    // gives "video_thumb|/v/a.mp4", and a null name with no path gives
                    // "video_thumb|".
                    String cacheKey = (path == null || path.isEmpty() || path.equals(name))
                            ? "video_thumb|".concat(name == null ? "" : name)
                            : "video_thumb|".concat(path);
                    // The thumbnail URL is built up front from text, although it is only used if
                    // the earlier sources produce no bitmap.
                    String thumbnailUrl = fileFragment.buildFileUrl(this.text);
                    File coverFile = fileFragment.getLocalCoverFile(fileItem);
                    Bitmap bitmap;
                    // A missing or zero-length cover file is skipped without decoding, and a cover
                    // that fails to decode leaves bitmap null so the sources below are tried.
                    if (coverFile != null && coverFile.exists() && coverFile.length() > 0L) {
                        bitmap = FileFragment.decodeBitmapFile(coverFile.getAbsolutePath());
                        if (bitmap != null) {
                            Log.d("FileFragment", "从本地视频封面文件加载成功: " + coverFile.getAbsolutePath());
                        } else {
                            Log.w("FileFragment", "本地视频封面文件解码失败，将尝试重新生成: " + coverFile.getAbsolutePath());
                        }
                    } else {
                        bitmap = null;
                    }
                    String videoPath = this.secondary;
                    if (bitmap == null && (videoPath.startsWith("/data/user/") || videoPath.startsWith("file://"))) {
                        if (videoPath.startsWith("file://")) {
                            videoPath = videoPath.substring(7);
                        }
                        Log.d("FileFragment", "提取本地视频第一帧: " + videoPath);
                        bitmap = FileFragment.extractFirstFrame(videoPath);
                        fileFragment.saveLocalCover(fileItem, bitmap);
                        Log.d("FileFragment", "本地视频第一帧提取成功，大小: " + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
                    } else if (bitmap == null) {
                        if (fileFragment.imageCache != null) {
                            bitmap = fileFragment.imageCache.getBitmap(cacheKey);
                            if (bitmap != null) {
                                Log.d("FileFragment", "从缓存获取视频缩略图成功: ".concat(cacheKey));
                            }
                        }
                        if (bitmap == null && thumbnailUrl != null) {
                            bitmap = fileFragment.downloadBitmap(thumbnailUrl);
                            if (fileFragment.imageCache != null && bitmap != null) {
                                fileFragment.imageCache.putBitmap(cacheKey, bitmap);
                                Log.d("FileFragment", "视频缩略图图片已保存到缓存: ".concat(thumbnailUrl));
                            }
                        }
                        if (bitmap == null) {
                            String localVideoPath = fileFragment.getLocalVideoPath(fileItem);
                            if (localVideoPath != null) {
                                Log.d("FileFragment", "使用本地已下载视频文件提取第一帧: ".concat(localVideoPath));
                                bitmap = FileFragment.extractFirstFrame(localVideoPath);
                                fileFragment.saveLocalCover(fileItem, bitmap);
                                if (fileFragment.imageCache != null && bitmap != null) {
                                    fileFragment.imageCache.putBitmap(cacheKey, bitmap);
                                    Log.d("FileFragment", "本地视频首帧已保存到缓存: ".concat(localVideoPath));
                                }
                            }
                        }
                        // With skipVideoDownload set, the temporary full-video download is never
                        // tried; the default thumbnail is shown and run returns.
                        if (bitmap == null && fileFragment.skipVideoDownload) {
                            fileFragment.showDefaultThumbnail(imageView, videoUrl);
                            return;
                        }
                        if (bitmap == null) {
                            // 回退：下载视频后提取第一帧，用完删除临时文件
                            String downloadUrl = fileFragment.buildFileUrl(videoPath);
                            if (downloadUrl != null) {
                                Log.d("FileFragment", "回退到下载视频并提取第一帧: ".concat(downloadUrl));
                                File tempVideo = fileFragment.downloadToTempFile(downloadUrl);
                                if (tempVideo != null) {
                                    bitmap = FileFragment.extractFirstFrame(tempVideo.getAbsolutePath());
                                    fileFragment.saveLocalCover(fileItem, bitmap);
                                    if (fileFragment.imageCache != null && bitmap != null) {
                                        fileFragment.imageCache.putBitmap(cacheKey, bitmap);
                                        Log.d("FileFragment", "视频首帧缩略图已保存到缓存: ".concat(downloadUrl));
                                    }
                                    // The temporary video is deleted once its frame is taken,
                                    // whether or not extraction produced a bitmap.
                                    tempVideo.delete();
                                }
                            } else {
                                Log.e("FileFragment", "WiFi操作API为空，且无法构造视频缩略图或视频URL");
                            }
                        }
                    }
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // The bitmap is scaled to fit a 120 by 120 box while keeping its aspect
                        // ratio, e.g. 1920x1080 gives scale min(0.0625, 0.111) = 0.0625 and
                        // 120x68, while a 60x40 image is enlarged to 120x80.
                        float scale = Math.min(120.0f / width, 120.0f / height);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
                        // If the fragment is no longer attached to an activity, nothing is posted
                        // and the ImageView keeps whatever it was showing.
                        if (scaledBitmap != null && fileFragment.getActivity() != null) {
                            fileFragment.getActivity().runOnUiThread(new MultiTaskRunnable(fileFragment, imageView, videoUrl, scaledBitmap, 28));
                        }
                    } else {
                        fileFragment.showDefaultThumbnail(imageView, videoUrl);
                    }
                } catch (Exception e) {
                    f_2.u(e, new StringBuilder("加载视频缩略图失败: "), "FileFragment", e);
                    fileFragment.showDefaultThumbnail(imageView, videoUrl);
                }
                return;
            }
        }
    }
}
