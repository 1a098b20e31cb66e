/*
 * Handles the download, rename and delete buttons of one recording row, chosen by the action code
 * fixed at construction: 0 starts a transfer from the recorder, 1 opens a rename dialog, and any
 * other value asks to confirm deletion. Each branch reads and writes shared state on the
 * RecorderActivity reached through the callback. The download branch also fills the session fields
 * of the app-wide RecorderDeviceManager before asking it for data. A null callback makes every
 * action a no-op.
 */
package app.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.DialogDismissClickListener;
import com.pelverex.ai.DispatchRunnable;
import com.pelverex.ai.R;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.RenameClickListener;
import com.pelverex.ai.model.RecorderFileItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.RecorderRetryTask;
import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileActionListener implements View.OnClickListener {
    public final int action;
    public final RecorderCallback callback;
    public final RecorderFileItem fileItem;

    public FileActionListener(RecorderCallback callback, RecorderFileItem fileItem, int position, int action) {
        this.action = action;
        this.callback = callback;
        this.fileItem = fileItem;
    }

    /**
     * Builds baseDir/name and throws IOException when the name's canonical path leaves baseDir,
     * for example "../x.txt". Symbolic links are resolved by getCanonicalPath before the
     * comparison.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        // The trailing separator makes the prefix test match whole directory names, so base "logs"
        // rejects "logs2/x". A name that resolves to baseDir itself, such as ".", also throws.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    @Override
    public void onClick(View view) {
        String fileName;
        long fileSize;
        RecorderFileItem fileItem = this.fileItem;
        RecorderCallback callback = this.callback;
        switch (action) {
            case 0:
                // Only items not yet marked as downloaded can start a transfer.
                if (callback != null && !fileItem.isDownloaded) {
                    RecorderActivity activity = callback.activity;
                    if (activity.isRecording) {
                        activity.showRecordingWarning("下载");
                    } else {
                        // Only one download may run at a time: a non-empty downloadingName means
                        // one is already in progress.
                        if (!activity.downloadingName.isEmpty()) {
                            Toast.makeText(activity, "请等待当前下载完成", Toast.LENGTH_SHORT).show();
                        } else {
                            // The chosen name and byte size are copied into the activity first.
                            // The later checks read them back from these fields rather than from
                            // the item.
                            activity.selectedFilePath = fileName = fileItem.originalFileName;
                            activity.lastDisplayTime = fileSize = fileItem.fileSizeBytes;
                            // When the name minus its extension is empty, the progress reset is
                            // skipped, but the transfer checks below still run.
                            String baseName = RecorderActivity.stripAudioExtension(fileName);
                            if (!baseName.isEmpty()) {
                                if (!activity.downloadingName.isEmpty() && !activity.downloadingName.equals(baseName)) {
                                    activity.downloadStates.remove(activity.downloadingName);
                                }
                                activity.downloadingName = baseName;
                                // A negative size is clamped, so -1 becomes 0 while 2048 stays
                                // 2048. The total is then zeroed and the row's progress redrawn at
                                // 0 before any bytes arrive.
                                activity.downloadStartOffset = Math.max(0L, fileSize);
                                activity.downloadTotal = 0L;
                                activity.updateDownloadProgress(0, activity.downloadingName, "");
                            }
                            if (activity.isRecording) {
                                activity.showRecordingWarning("下载");
                            } else {
                                // The transfer starts only with a non-empty path and a positive
                                // size. An item whose fileSizeBytes is 0 sends no request, and its
                                // pending download state is reset.
                                if (activity.selectedFilePath != null && !activity.selectedFilePath.isEmpty() && activity.lastDisplayTime > 0L) {
                                    RecorderDeviceManager deviceManager = App.getInstance().getRecorderDeviceManager();
                                    // With no device manager, or a BLE link that is not ready, the
                                    // pending download state is reset, the status line shows the
                                    // not-connected message and a toast asks the user to connect.
                                    if (deviceManager == null) {
                                        activity.cancelDownload();
                                        activity.setStatus(0xFFF44336, "设备未连接");
                                        Toast.makeText(activity, "设备未连接，请先连接录音机", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
                                    boolean bleReady = bleManager != null && bleManager.isReady();
                                    if (!bleReady) {
                                        // isConnected is logged separately, so the log tells apart
                                        // a link that is connected but not yet ready.
                                        Log.w("RecorderActivity", "下载取消：BLE未就绪, isConnected=" + (bleManager != null && bleManager.isConnected()));
                                        activity.cancelDownload();
                                        activity.setStatus(0xFFF44336, "设备未连接");
                                        Toast.makeText(activity, "设备未连接，请先连接录音机", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    activity.gattBusyCount = 0;
                                    String filePath = activity.selectedFilePath;
                                    long displayTime = activity.lastDisplayTime;
                                    // These fields form the manager's download session: the target
                                    // name and expected size, the bytes received so far, the
                                    // downloading and retransmission flags, and a start time that
                                    // also seeds the speed sample. The first speed interval is
                                    // therefore measured from this moment with offset 0.
                                    deviceManager.fileName = filePath;
                                    deviceManager.fileSize = displayTime;
                                    deviceManager.receivedOffset = 0L;
                                    deviceManager.downloading = true;
                                    deviceManager.retransmitPending = false;
                                    deviceManager.downloadStartTime = System.currentTimeMillis();
                                    deviceManager.lastSpeedOffset = 0L;
                                    deviceManager.lastSpeedTime = deviceManager.downloadStartTime;
                                    Log.d("RecorderDeviceManager", "开始文件下载: " + filePath + ", 总大小: " + displayTime + " 字节 (" + (displayTime / 1024L) + "KB)");
                                    // The speed log is optional. It appends to
                                    // Downloads/ble_speed_log/<name>.txt, and any failure here,
                                    // including a name rejected by resolveInside, is only logged
                                    // while the download continues.
                                    try {
                                        File logDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ble_speed_log");
                                        logDir.mkdirs();
                                        deviceManager.logWriter = new FileWriter(resolveInside(logDir, filePath + ".txt"), true);
                                        String startTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
                                        deviceManager.writeLog("开始下载 " + filePath + " 大小:" + (displayTime / 1024L) + "KB 时间:" + startTime);
                                    } catch (Exception e) {
                                        Log.e("RecorderDeviceManager", "无法创建速度日志文件", e);
                                    }
                                    // Unlike the log, the output file is required. Any failure
                                    // reports an error through the manager's listener when one is
                                    // set and returns before any data request is sent.
                                    try {
                                        Context context = App.getInstance();
                                        if (context == null) {
                                            Log.e("RecorderDeviceManager", "获取Application Context失败");
                                            Log.e("RecorderDeviceManager", "文件保存初始化失败");
                                            if (deviceManager.listener != null) {
                                                deviceManager.listener.onDeviceError("文件保存初始化失败");
                                                return;
                                            }
                                            return;
                                        }
                                        File downloadDir;
                                        // From API level 29 the file goes to the app-specific
                                        // external Downloads/RecorderFiles directory. Older levels
                                        // write to the public Downloads/RecorderFiles directory.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RecorderFiles");
                                        } else {
                                            File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                            downloadDir = new File(publicDownloads, "RecorderFiles");
                                        }
                                        // mkdirs is attempted only when the directory is missing,
                                        // and a false result there is treated as fatal.
                                        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                                            Log.e("RecorderDeviceManager", "创建下载目录失败: " + downloadDir.getAbsolutePath());
                                            Log.e("RecorderDeviceManager", "文件保存初始化失败");
                                            if (deviceManager.listener != null) {
                                                deviceManager.listener.onDeviceError("文件保存初始化失败");
                                                return;
                                            }
                                            return;
                                        }
                                        // The saved name always ends with .sbc. The test ignores
                                        // case, so "a.SBC" is kept as is, while "a" becomes
                                        // "a.sbc".
                                        String outputName = filePath.toLowerCase().endsWith(".sbc") ? filePath : filePath + ".sbc";
                                        deviceManager.outputFile = resolveInside(downloadDir, outputName);
                                        // FileOutputStream without append truncates an existing
                                        // file of the same name, so a repeated download writes
                                        // into an empty file, matching the request from offset 0.
                                        deviceManager.fileOutputStream = new FileOutputStream(deviceManager.outputFile);
                                        Log.d("RecorderDeviceManager", "文件保存路径: " + deviceManager.outputFile.getAbsolutePath());
                                    } catch (Exception e) {
                                        Log.e("RecorderDeviceManager", "文件保存初始化异常: " + e.getMessage(), e);
                                        Log.e("RecorderDeviceManager", "文件保存初始化失败");
                                        if (deviceManager.listener != null) {
                                            deviceManager.listener.onDeviceError("文件保存初始化失败");
                                            return;
                                        }
                                        return;
                                    }
                                    // The retry counter and any earlier timeout are cleared first,
                                    // so this session starts with one fresh timeout.
                                    deviceManager.retryCount = 0;
                                    deviceManager.cancelTimeout();
                                    if (deviceManager.downloading) {
                                        // A RecorderRetryTask is scheduled on the manager's
                                        // handler to run after 10 000 ms.
                                        deviceManager.timeoutTask = new RecorderRetryTask(deviceManager, 2);
                                        deviceManager.handler.postDelayed(deviceManager.timeoutTask, 10000L);
                                    }
                                    // The first request asks for the named file's data from byte
                                    // offset 0.
                                    deviceManager.requestFileData(0L, filePath);
                                } else {
                                    activity.cancelDownload();
                                }
                            }
                        }
                    }
                }

                break;
            case 1:
                if (callback != null) {
                    int pos = RecorderActivity.BASE_VALUE;
                    RecorderActivity activity;
                    activity = callback.activity;
                    // The rename flow rebuilds the "displayName (fileSize)" string, e.g. "abc
                    // (1.2MB)", and lets the activity parse the original name and size text back
                    // out of it. A null or empty original name aborts without showing a dialog.
                    String fileInfo = fileItem.displayName + " (" + fileItem.fileSize + ")";
                    // rawPos is whatever indexOfName returns for originalFileName; it is only
                    // logged and passed on to the rename handler.
                    int rawPos = activity.indexOfName(fileItem.originalFileName);
                    String defaultName;
                    // The prefilled name prefers a custom name, but only on items flagged as
                    // renamed, then the title, then displayTitle. If the result is still empty,
                    // the base name parsed from fileInfo is used.
                    if (fileItem.isRenamed && fileItem.customName != null && !fileItem.customName.isEmpty()) {
                        defaultName = fileItem.customName;
                    } else if (fileItem.title != null && !fileItem.title.isEmpty()) {
                        defaultName = fileItem.title;
                    } else {
                        defaultName = RecorderFileAdapter.displayTitle(fileItem);
                    }
                    Log.d("RecorderActivity", "重命名: displayName=" + fileItem.displayName
                            + ", originalFileName=" + fileItem.originalFileName
                            + ", fileSize=" + fileItem.fileSize
                            + ", fileInfo=" + fileInfo
                            + ", rawPos=" + rawPos
                            + ", defaultName=" + defaultName
                            + ", recorderFileList.size=" + activity.displayList.size());
                    Log.d("RecorderActivity", "showRenameFileDialog: fileInfo=" + fileInfo + ", position=" + rawPos);
                    String origName = activity.getOriginalName(fileInfo);
                    Log.w("RecorderActivity", "showRenameFileDialog: originalFileName=" + origName);
                    if (origName == null || origName.isEmpty()) {
                        Log.w("RecorderActivity", "showRenameFileDialog: 文件名解析失败，放弃显示对话框");
                        return;
                    }
                    String sizeInfo = RecorderActivity.extractSizeText(fileInfo);
                    if (defaultName == null || defaultName.isEmpty()) {
                        defaultName = RecorderActivity.extractBaseName(fileInfo);
                    }

                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_action_button, null);
                    final EditText nameInput = dialogView.findViewById(R.id.et_delete);
                    final TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
                    final View divider = dialogView.findViewById(R.id.view);
                    // Button roles follow the listeners attached below: tv_submit dismisses the
                    // dialog, and tv_cancel, relabelled here, confirms the rename.
                    TextView cancelButton = dialogView.findViewById(R.id.tv_submit);
                    TextView confirmButton = dialogView.findViewById(R.id.tv_cancel);

                    titleView.setText("重命名文件");
                    divider.setVisibility(View.GONE);
                    nameInput.setHint("请输入新的文件名");
                    nameInput.setText(defaultName);
                    nameInput.setSelection(defaultName.length());
                    confirmButton.setText("确认");

                    final AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
                    AppUtils.styleDialogWindow(dialog, 0);

                    cancelButton.setOnClickListener(new DialogDismissClickListener(dialog, 6));
                    // RenameClickListener receives the input field, the parsed original name and
                    // size text, rawPos, fileInfo and the dialog to close.
                    confirmButton.setOnClickListener(new RenameClickListener(activity, nameInput, origName, sizeInfo, rawPos, fileInfo, dialog));
                    dialog.show();
                }

                break;
            // Delete is refused while recording. Otherwise the original name and byte size are
            // parsed from the same "displayName (fileSize)" form and stored on the activity before
            // the confirmation dialog opens.
            default:
                if (callback != null) {
                    RecorderActivity activity;
                    activity = callback.activity;
                    if (activity.isRecording) {
                        activity.showRecordingWarning("删除");
                    } else {
                        String fileInfo = fileItem.displayName + " (" + fileItem.fileSize + ")";
                        int rawPos = activity.indexOfName(fileItem.originalFileName);
                        String originalFileName = null;
                        try {
                            Log.d("RecorderActivity", "开始解析文件信息: " + fileInfo);
                            originalFileName = activity.getOriginalName(fileInfo);
                            if (originalFileName != null && !originalFileName.isEmpty()) {
                                String sizeInfo = RecorderActivity.extractSizeText(fileInfo);
                                activity.selectedFilePath = originalFileName;
                                activity.lastDisplayTime = RecorderActivity.parseSizeBytes(sizeInfo);
                                Log.d("RecorderActivity", "解析成功 - 文件名: " + activity.selectedFilePath + ", 大小: " + activity.lastDisplayTime);
                            } else {
                                // A null or empty parse result is turned into an exception, so the
                                // catch below handles both failure paths in one place.
                                throw new Exception("无法解析原始文件名");
                            }
                        } catch (Exception e) {
                            Log.e("RecorderActivity", "解析文件信息失败: " + e.getMessage());
                            // On any failure both selection fields are cleared, and the null path
                            // then suppresses the dialog.
                            activity.selectedFilePath = null;
                            activity.lastDisplayTime = 0L;
                        }

                        if (activity.selectedFilePath != null) {
                            // The DispatchRunnable carries fileInfo, the parsed path and rawPos.
                            // It is handed to showDialog together with the confirm and cancel
                            // labels.
                            activity.showDialog("确认删除", "确定要删除文件 " + activity.selectedFilePath + " 吗？此操作不可恢复。", "删除", new DispatchRunnable(activity, fileInfo, activity.selectedFilePath, rawPos), "取消");
                        }
                    }
                }

                break;
        }
    }
}
