/*
 * Carries the result of an asynchronous operation into a Runnable, in one of two modes chosen by
 * the constructor. In accept mode it updates AddFriendActivity's request list after a request was
 * accepted or rejected, with a toast and a badge update. In file mode it deletes device files over
 * HTTP, sends BLE delete commands for whatever could not be deleted, queues a
 * clear-unuploaded-files command and always runs the completion callback. The shared fields hold
 * different things in each mode, so each branch casts them back to what its constructor stored.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.CompletionCallback;
import com.pelverex.ai.FileApi;

import com.pelverex.ai.model.Friend;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.HexUtil;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class RequestResultTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;
    /**
     * In accept mode items is the request key and extra is the friend's name; in file mode items
     * holds the JSON download URLs and extra holds the device file URLs.
     */
    public final Serializable items;
    public final Serializable extra;
    public final boolean enabled;
    /**
     * In accept mode callback holds the failure message string, which may be null; in file mode it
     * is the CompletionCallback.
     */
    public final Object callback;

    public RequestResultTask(AddFriendActivity activity, boolean success, String requestKey, String friendName, boolean accept, String message) {
        this.mode = RequestResultTask.modeAccept;
        this.target = activity;
        this.flag = success;
        this.items = requestKey;
        this.extra = friendName;
        this.enabled = accept;
        this.callback = message;
    }

    public RequestResultTask(FileApi api, boolean success, ArrayList<String> jsonDownloadUrls, boolean wasWaitPlay, ArrayList<String> fileUrls, CompletionCallback callback) {
        this.mode = RequestResultTask.modeFile;
        this.target = api;
        this.flag = success;
        this.items = jsonDownloadUrls;
        this.enabled = wasWaitPlay;
        this.extra = fileUrls;
        this.callback = callback;
    }

    private static final int modeFile = 1;
    private static final int modeAccept = 0;

    @Override
    public final void run() {
        switch (mode) {
            case modeAccept:
                AddFriendActivity addFriendActivity = (AddFriendActivity) target;
                // If the activity is finishing or destroyed, all UI work is skipped, and the key
                // also stays in pendingKeys.
                if (!addFriendActivity.isFinishing() && !addFriendActivity.isDestroyed()) {
                    if (flag) {
                        Friend friend = addFriendActivity.requestAdapter.takeFriendById(
                                (String) items);
                        // Uses the name from the removed request, and falls back to the passed-in
                        // name when the key was no longer in the adapter.
                        String name = friend != null ? friend.getName() : (String) extra;

                        Toast.makeText(addFriendActivity,
                                enabled ? "已同意：" + name : "已拒绝：" + name,
                                Toast.LENGTH_SHORT).show();

                        // The badge is set to the number of requests still left in the adapter
                        // after the removal.
                        com.pelverex.ai.service.BadgeManager.setBadgeCount(((ArrayList) addFriendActivity.requestAdapter.items).size());
                    } else {
                        String msg = (String) callback != null ? (String) callback : "操作失败，请重试";
                        Toast.makeText(addFriendActivity, msg, Toast.LENGTH_SHORT).show();
                        // On failure the request, still in the list, leaves its pending state by its key.
                        addFriendActivity.requestAdapter.removeFriendById((String) items);
                    }
                    // The key is removed under the pendingKeys lock after both success and
                    // failure, which keeps this change consistent with other code that
                    // synchronizes on the same set.
                    synchronized (addFriendActivity.pendingKeys) {
                        addFriendActivity.pendingKeys.remove((String) items);
                    }
                    addFriendActivity.refreshEmptyState();
                }
                break;
            case modeFile:
                ArrayList<String> urlList = (ArrayList<String>) items;
                ArrayList<String> urlList2 = (ArrayList<String>) extra;
                CompletionCallback cb = (CompletionCallback) callback;
                FileApi api = (FileApi) target;
                int sucCount = 0;
                int fail = 0;
                try {
                    String baseUrl = null;
                    if (api.deviceApiUrl != null && !api.deviceApiUrl.isEmpty()) {
                        try {
                            int apiPos = api.deviceApiUrl.indexOf("/api/");
                            if (apiPos > 0) {
                                baseUrl = api.deviceApiUrl.substring(0, apiPos);
                            }
                        } catch (Exception e) {
                            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("提取设备baseUrl失败: "), "FileFragment");
                        }
                    }
                    AbstractCollection<String> fileUidsToDeleteViaBle = new LinkedHashSet<>();
                    // The first pass runs only on success with a base URL. Absolute file names are
                    // used as they are, relative ones are appended to the base URL, and names that
                    // cannot be extracted are skipped without being counted.
                    if (flag && baseUrl != null) {
                        for (String url : urlList) {
                            String filename = FileApi.extractFileName(url);
                            if (filename != null) {
                                String httpUrl;
                                if (filename.startsWith("http://") || filename.startsWith("https://")) {
                                    httpUrl = filename;
                                } else {
                                    httpUrl = baseUrl + filename;
                                }
                                boolean ok = api.httpDelete(httpUrl);
                                if (ok) {
                                    sucCount++;
                                } else {
                                    fail++;
                                    // A failed HTTP delete queues the file's uids for BLE. Because
                                    // the set is a LinkedHashSet, duplicates are dropped and
                                    // first-seen order is kept.
                                    String fileUid = FileApi.extractFileUid(filename);
                                    if (fileUid != null) {
                                        fileUidsToDeleteViaBle.addAll(FileApi.collectFileUids(fileUid));
                                    }
                                }
                            }
                        }
                    }

                    boolean needBleFallback = false;
                    // The second pass runs only when enabled is set and the first pass could not
                    // run, meaning success was false or there is no base URL.
                    if (enabled && (!flag || baseUrl == null)) {
                        needBleFallback = true;
                    }
                    if (needBleFallback) {
                        for (String deviceUrl : urlList2) {
                            if (deviceUrl != null && !deviceUrl.trim().isEmpty()) {
                                String trimmedUrl = deviceUrl.trim();
                                boolean httpDeleteSuc2 = false;
                                // Candidate download paths are tried in turn, and the first
                                // successful delete counts the file once. Without a base URL no
                                // HTTP attempt is made, so every non-blank URL goes to BLE.
                                if (baseUrl != null) {
                                    for (Object downloadUrl : FileApi.listDownloadPaths(trimmedUrl)) {
                                        String candidateUrl = baseUrl + (String) downloadUrl;
                                        boolean ok = api.httpDelete(candidateUrl);
                                        if (ok) {
                                            httpDeleteSuc2 = true;
                                            break;
                                        }
                                    }
                                }
                                if (httpDeleteSuc2) {
                                    sucCount++;
                                } else {
                                    fileUidsToDeleteViaBle.addAll(FileApi.collectFileUids(trimmedUrl));
                                    fail++;
                                }
                            }
                        }
                    }

                    Log.d("FileFragment", "导入后HTTP DELETE结果: success=" + sucCount + ", fail=" + fail);
                    // 追加诊断日志
                    com.pelverex.ai.service.DiagnosticLog.append2("HTTP_DELETE", "success=" + sucCount + ", fail=" + fail);

                    // HTTP DELETE失败的文件回退为BLE删除命令
                    int deleteCmdCount = 0;
                    // One BLE delete is sent per distinct uid, so a uid collected in both passes
                    // is sent only once.
                    for (String fileUid : fileUidsToDeleteViaBle) {
                        BleCommandSender.deleteDeviceFile(fileUid);
                        deleteCmdCount++;
                    }
                    if (deleteCmdCount > 0) {
                        Log.d("FileFragment", "HTTP DELETE失败后已回退BLE删除(0x0E02)，数量: " + deleteCmdCount);
                        com.pelverex.ai.service.DiagnosticLog.append2("0x0E02", "HTTP失败后下发删除命令数量=" + deleteCmdCount);
                    }

                    // 追加下发清除未上传文件指令(2321 即 0x0911)
                    if (BleCommandSender.checkWriteReady()) {
                        byte[] packet = HexUtil.buildPacket(2321, BleCommandSender.nextSequence());
                        BleCommandSender.enqueue(new BleCommand(2321, "清除未上传文件", packet), false);
                    }
                    Log.d("FileFragment", "已追加下发清除未上传文件指令(0x0911)");
                    com.pelverex.ai.service.DiagnosticLog.append2("0x0911", "已下发清除未上传文件指令");

                } finally {
                    // Running the callback in finally means it fires even when a delete or BLE
                    // call throws.
                    cb.run();
                }
                break;
        }
    }
}
