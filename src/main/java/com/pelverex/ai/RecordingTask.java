/*
 * Runs one of three actions against the RecorderActivity held by the host callback, chosen by
 * taskType. Type 0 makes a file the current conversion, checks that its .sbc file exists in the
 * record directory, builds a shared HTTP client holder on the activity if there is none, and posts
 * the file as a multipart upload. Upload progress goes through ProgressForwarder, and the response
 * goes through WorkerHolder, both to a new RecorderCallback. Type 1 removes a deleted entry from
 * the list by timestamp, or reloads the whole list when the timestamp is empty. Any other type
 * reports a device error.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import callbacks.ProgressForwarder;
import com.pelverex.ai.service.ProgressRequestBody;
import com.pelverex.ai.service.WebSocketHolder;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.LogHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class RecordingTask implements Runnable {
    public final int taskType;
    public final RecorderCallback host;
    /**
     * Its meaning depends on taskType: a file name for 0, a timestamp for 1, and the value handed
     * to onDeviceError otherwise.
     */
    public final String filePath;

    public RecordingTask(RecorderCallback host, String filePath, int taskType) {
        this.taskType = taskType;
        this.host = host;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                final RecorderActivity activity = this.host.activity;
                final String originFileName = this.filePath;

                final int BASE_VALUE = RecorderActivity.BASE_VALUE;

                // 用去掉扩展名的文件名作为当前转换名
                String fileName = RecorderActivity.stripAudioExtension(originFileName);
                // An empty stripped name leaves the previous downloadingName in place, so the
                // display below may still show an earlier file.
                if (!fileName.isEmpty()) {
                    activity.downloadingName = fileName; // 记录正在转换的文件名
                }

                // 重新设置下载进度显示
                if (!activity.downloadingName.isEmpty()) {
                    activity.updateDownloadProgress(100, activity.downloadingName, "");
                }

                // 确保文件列表显示正在下载的文件
                activity.fileListAdapter.setCurrentName(activity.downloadingName);
                // Needed so the list redraws with the new current name.
                activity.fileListAdapter.notifyDataSetChanged();

                Log.d("RecorderActivity", "开始转换文件: " + originFileName);

                // 构建SBC文件路径
                File outputDir = activity.getRecordDir();
                String sbcFileName = originFileName;
                // For example, "rec01" becomes "rec01.sbc", while "rec01.sbc" is kept unchanged.
                if (!originFileName.endsWith(".sbc")) {
                    sbcFileName = originFileName + ".sbc";
                }

                File sbcFile = new File(outputDir, sbcFileName);
                Log.d("RecorderActivity", "查找文件路径: " + sbcFile.getAbsolutePath());
                Log.d("RecorderActivity", "文件是否存在: " + sbcFile.exists());

                // 列出目录中的文件，帮助调试
                if (outputDir.exists() && outputDir.isDirectory()) {
                    File[] files = outputDir.listFiles();
                    if (files != null) {
                        Log.d("RecorderActivity", "目录中的文件列表:");
                        for (File f : files) {
                            Log.d("RecorderActivity", "  - " + f.getName());

                        }
                    }
                }
                
                // A missing file clears the download state and returns before any client is
                // created or request is sent.
                if (!sbcFile.exists()) {
                    Log.e("RecorderActivity", "文件不存在: " + sbcFile.getAbsolutePath());
                    activity.clearDownloadState(); // 清除下载状态
                    Toast.makeText(activity, "录音文件不存在，请重新下载", Toast.LENGTH_LONG).show();
                    return;
                }

                // 使用后端HTTP转换工具类
                if (activity.converter == null) {
                    // 创建转换工具实例
                    WebSocketHolder converter = new WebSocketHolder();
                    // The holder is created only once and stored on the activity, so later
                    // conversions reuse the same client. Long read and write timeouts leave room
                    // for large uploads and a slow server-side conversion.
                    converter.url = "http://convert.example:8080/api/common/convert/sbc-to-mp3";
                    // This handler is bound to the main looper, so anything posted through it runs
                    // on the UI thread.
                    converter.handler = new Handler(Looper.getMainLooper());

                    // 初始化 OkHttpClient
                    converter.httpClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(300, TimeUnit.SECONDS)  // 5分钟读取超时
                            .writeTimeout(300, TimeUnit.SECONDS) // 5分钟写入超时
                            .build();
                    activity.converter = converter;
                }

                WebSocketHolder converter = activity.converter;
                // Every branch below reports its outcome through this callback, and each
                // conversion gets a fresh one.
                RecorderCallback callback = new RecorderCallback(activity, 4);
                if (!sbcFile.exists()) {
                    callback.onTranscribeError("SBC文件不存在");
                } else if (!sbcFile.getName().toLowerCase().endsWith(".sbc")) {
                    callback.onTranscribeError("文件格式不支持，必须是.sbc格式");
                } else {
                    // 以表单方式上传SBC文件，并转发上传进度
                    MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("file", sbcFile.getName(),
                                    RequestBody.create(MediaType.parse("application/octet-stream"), sbcFile))
                            .build();
                    Request request = new Request.Builder().url(converter.url)
                            .header("X-Device-Token", "DEVICE_TOKEN_PLACEHOLDER")
                            .post(new ProgressRequestBody(body, new ProgressForwarder(converter, 5, callback)))
                            .build();
                    LogHelper.logJoined("转换开始: ", sbcFile.getName(), "RecorderActivity");
                    // enqueue returns at once. The response or failure is handled on an OkHttp
                    // thread by WorkerHolder, which gets the holder, the callback and the file.
                    converter.httpClient.newCall(request).enqueue(new WorkerHolder(7, converter, callback, sbcFile));
                }
                return;
            }
            case 1: {
                final RecorderActivity activity = this.host.activity;
                final String timestamp = this.filePath;

                final int BASE_VALUE = RecorderActivity.BASE_VALUE;

                // 传递时间戳进行精确移除
                if (!timestamp.isEmpty()) {
                    // Removing by timestamp drops only the matching entry and keeps the rest of
                    // the list and its state as they are.
                    RecorderActivity.removeFromList(activity, timestamp);
                    Log.d("RecorderActivity", "删除成功，已从列表精确移除: " + timestamp);
                } else {
                    Log.w("RecorderActivity", "删除成功但无法确定目标时间戳，刷新整个列表");
                    // Without a timestamp the target is unknown, so the whole list is reloaded
                    // from storage instead.
                    activity.loadFileList(); // 降级方案：刷新列表
                }
                return;
            }
            default:
                // Every taskType other than 0 or 1 ends up here.
                RecorderActivity.onDeviceError(this.host.activity, this.filePath);
                return;
        }
    }
}
