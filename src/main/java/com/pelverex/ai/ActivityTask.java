/*
 * Wraps one deferred unit of UI work as a Runnable: an integer kind picks a branch in run(), and
 * the branch casts target and payload to the types that kind expects. Each branch then applies a
 * result to a screen. The screens covered are device Bluetooth data and errors, manual and order
 * detail pages, translated speech playback, comment deletion, payment resets, customer-service
 * chat, the recorder file list and simultaneous interpretation. Kinds 15–28 delegate to the
 * private helpers above run(), and every other kind is handled inline in the switch. The kind must
 * be paired with a matching target and payload when the task is built, or the casts throw
 * ClassCastException. Apart from the device receive buffer, which lives on MainActivity and is
 * carried from one kind-0 task to the next, the task keeps no state of its own.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.ConversationDto;
import com.pelverex.ai.model.Friend;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.model.PostComment;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AppLogBuffer;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ChatHistoryCallback;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.HttpApi;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.util.AppUtils;

import app.adapter.RecorderFileAdapter;
import app.dispatch2.MultiCallback;

import net.HttpCallbackAdapter;

import sytafen.retrofit2.MultiCallbackHolder;

import strings.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {

    /**
     * Branch selector for run(): 0–28 have explicit cases and any other value falls through to the
     * default interpretation-error branch, so an unknown kind still casts target to
     * RoomEventListener.
     */
    public final int kind;
    /**
     * The object the branch reads or updates; its required class depends on kind, for example
     * BluetoothEventListener for kinds 0 and 1, OrderResponseCallback for 6–8, RecorderCallback
     * for 22–24 and a plain LinearLayout for 13.
     */
    public final Object target;
    /**
     * Data delivered to the branch; its type also depends on kind: raw bytes for 0 and 9, a
     * message String for the error kinds, an Order for 6, a JSONObject for 5 and a file-name list
     * for 22 and 23.
     */
    public final Object payload;

    /**
     * Argument order is target, kind, payload, which differs from the field declaration order;
     * callers must pass the target first.
     */
    public ActivityTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Kind 15: the chosen service text is sent through the activity's normal sendChatText path, so
     * a tapped quick option appears exactly like a typed outgoing message.
     */
    private final void onServiceSelected() {
        QuickCustomerServiceActivity activity = (QuickCustomerServiceActivity) this.target;
        String selectedService = (String) this.payload;
        activity.sendChatText(selectedService);
    }

    /**
     * Kind 16: shows the connecting label, then authenticates by one of two routes. A stored token
     * is checked with an authenticated GET; no token leads to registration. Both routes are handed
     * the same CustomerServiceHandler (kind 2), so whichever succeeds continues the connection in
     * one place. The method returns before either network route completes.
     */
    private final void authenticateAndConnect() {
        CustomerServiceHandler serviceHandler = (CustomerServiceHandler) this.target;
        QuickCustomerServiceActivity activity = serviceHandler.activity;
        activity.connectingText.setText("正在连接 " + ((String) this.payload) + "...");
        activity.showStatus("正在连接...");
        KefuChatService chatService = activity.chatService;
        // Created before the branch so the validation route (through ActionHandler kind 5) and the
        // registration route finish in the same continuation.
        CustomerServiceHandler handler2 = new CustomerServiceHandler(activity, 2);
        String token = chatService.token;
        AppLogBuffer appLogBuffer = chatService.logger;
        // Only a non-null, non-empty token is validated; an empty string is treated exactly like
        // no token and goes straight to registration.
        if (token != null && !token.isEmpty()) {
            appLogBuffer.logDebug("KefuChatService", "尝试使用已有Token验证...");
            ActionHandler validationHandler = new ActionHandler(chatService, 5, handler2);
            String url = "https://support.example/kefu/api/auth/me";
            // The log line prints "***" instead of the token whenever one exists, so the bearer
            // value never reaches the log buffer; "NULL" shows when it is absent.
            appLogBuffer.logDebug("HTTP", "GET " + url + " (token=" + (chatService.token != null ? "***" : "NULL") + ")");
            
            Request.Builder builder = new Request.Builder().url(url);
            builder.header("Authorization", "Bearer " + chatService.token);
            // Asynchronous: the OkHttp response is delivered to DispatchingCallback (kind 6),
            // which wraps validationHandler; nothing after this line waits for the answer.
            chatService.httpClient.newCall(builder.build()).enqueue(new DispatchingCallback(chatService, 6, validationHandler));
        } else {
            appLogBuffer.logDebug("KefuChatService", "无本地Token，开始注册");
            chatService.register(handler2);
        }
    }

    /**
     * Kind 17: hands the payload text to the activity's static showError, with no status-label
     * change, unlike kind 19.
     */
    private final void showServiceStatus() {
        CustomerServiceHandler self = (CustomerServiceHandler) this.target;
        QuickCustomerServiceActivity.showError(self.activity, (String) this.payload);
    }

    /**
     * Kind 18: appends an incoming message unless one with the same id is already listed. Worked
     * example: with ids 3 and 7 listed, an incoming 7 is dropped; an incoming id 0 is appended
     * even if another id-0 message exists, because ids of zero or below skip the duplicate scan
     * entirely.
     */
    private final void appendMessage() {
        CustomerServiceHandler selfRef = (CustomerServiceHandler) this.target;
        ChatMessage receivedMessage = (ChatMessage) this.payload;
        
        boolean duplicate = false;
        // The linear scan over activity.messages runs only for positive ids, and stops at the
        // first match.
        if (receivedMessage.getId() > 0) {
            Iterator<ChatMessage> iterator = selfRef.activity.messages.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ChatMessage old = iterator.next();
                if (old.getId() == receivedMessage.getId()) {
                    duplicate = true;
                    break;
                }
            }
            
            if (duplicate) {
                return;
            }
        }

        // Received messages are forced to non-pending with status 1 before display, the same pair
        // of values used for the system notices in onConversationCreated.
        receivedMessage.setPending(false);
        receivedMessage.setStatus(1);
        selfRef.activity.addMessage(receivedMessage);
    }

    /**
     * Kind 19: sets the status label to the error text and shows the payload as a short toast; the
     * payload must be a String or the cast fails.
     */
    private final void showErrorToast() {
        CustomerServiceHandler handlerRef = (CustomerServiceHandler) this.target;
        QuickCustomerServiceActivity activityRef = handlerRef.activity;
        activityRef.showStatus("错误");
        Toast.makeText(activityRef, (String) this.payload, Toast.LENGTH_SHORT).show();
    }

    /**
     * Kind 20: runs the post-creation steps in order: status label, hub room join, history fetch,
     * a system notice about waiting or the assigned agent, an optional product summary, then
     * hiding the hint panel. The history request is asynchronous, so the notice and summary are
     * added before any history arrives.
     */
    private final void onConversationCreated() {
        CustomerServiceHandler self = (CustomerServiceHandler) this.target;
        QuickCustomerServiceActivity activity = self.activity;
        activity.showStatus("会话已建立");
        KefuChatService chatService = activity.chatService;
        ConversationDto newConv = (ConversationDto) this.payload;
        int conversationId = newConv.getId();
        
        // When the socket is not ready the join is only logged as an error and not retried here;
        // the history fetch and all later steps still run.
        if (!chatService.ready()) {
            chatService.logger.logError("KefuChatService", "WebSocket未连接，无法加入会话");
        } else {
            chatService.logger.logDebug("KefuChatService", "加入会话房间 convId=" + conversationId);
            chatService.invokeHub("JoinConversation", conversationId);
        }
        
        KefuChatService chatService2 = activity.chatService;
        int convId2 = newConv.getId();
        // History size is fixed at 50; for conversation id 12 the request path ends in
        // "/messages/12?count=50".
        int historyCount = 50;
        String logMsg = "加载历史消息 convId=" + convId2 + " count=" + historyCount;
        chatService2.logger.logDebug("KefuChatService", logMsg);
        
        String requestUrl = "https://support.example/kefu/api/messages/" + convId2 + "?count=" + historyCount;
        ChatHistoryCallback callback = new ChatHistoryCallback(chatService2);
        chatService2.logger.logDebug("HTTP", "AUTH-GET " + requestUrl);
        
        Request.Builder requestBuilder = new Request.Builder().url(requestUrl);
        requestBuilder.header("Authorization", "Bearer " + chatService2.token);
        // The response goes to WorkerHolder (kind 0), which is given the URL and a
        // ChatHistoryCallback bound to the same chat service.
        chatService2.httpClient.newCall(requestBuilder.build()).enqueue(new WorkerHolder(0, chatService2, requestUrl, callback));
        
        // Waiting takes precedence over active; an active conversation whose agent name is null
        // gets no notice at all.
        if (newConv.isWaiting()) {
            ChatMessage waitMsg = new ChatMessage();
            waitMsg.setContent("当前暂无在线客服，请耐心等待，客服接入后会第一时间回复您。");
            waitMsg.setSenderName("System");
            waitMsg.setSenderRole("System");
            waitMsg.setPending(false);
            waitMsg.setStatus(1);
            activity.addMessage(waitMsg);
        } else if (newConv.isActive() && newConv.getAgentName() != null) {
            String agentConnected = "客服 " + newConv.getAgentName() + " 已接入，为您服务。";
            ChatMessage systemMsg = new ChatMessage();
            systemMsg.setContent(agentConnected);
            systemMsg.setSenderName("System");
            systemMsg.setSenderRole("System");
            systemMsg.setPending(false);
            systemMsg.setStatus(1);
            activity.addMessage(systemMsg);
        }
        
        // The product summary is sent only when productName is non-empty; id and price lines are
        // optional. Example: name "Lamp", price "9.9", no id gives
        // "我正在咨询以下商品：\n商品名称：Lamp\n商品价格：¥9.9", with no trailing newline after the price.
        if (activity.productName != null && !activity.productName.isEmpty()) {
            StringBuilder productInfo = new StringBuilder();
            productInfo.append("我正在咨询以下商品：\n");
            productInfo.append("商品名称：").append(activity.productName).append("\n");
            if (activity.productId != null) {
                productInfo.append("商品编号：").append(activity.productId).append("\n");
            }
            if (activity.productPrice != null) {
                productInfo.append("商品价格：¥").append(activity.productPrice);
            }
            // Sent through sendRestMessage with the conversation id rather than through the hub,
            // so it does not depend on the join above having succeeded.
            activity.chatService.sendRestMessage(newConv.getId(), productInfo.toString());
        }
        
        // The hint panel is only hidden, never re-shown, by this path.
        if (activity.hintLayout.getVisibility() == View.VISIBLE) {
            activity.hintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Kind 21: deletes the selected recordings in a batch. It refuses while recording or while a
     * file transfer is running, removes the matching rows from the display at once, then queues
     * the file names for processDeleteQueue to work through.
     */
    private final void deleteSelectedRecordings() {
        RecorderActivity self = (RecorderActivity) this.target;
        
        if (self.isRecording) {
            self.showRecordingWarning("删除");
            return;
        }
        
        // A non-empty downloadingName decides on its own; the recorder device manager's
        // downloading flag is consulted only when that name is null or empty, and a null manager
        // counts as not downloading.
        boolean downloadingSingle = false;
        if (self.downloadingName == null || self.downloadingName.isEmpty()) {
            App app = App.getInstance();
            RecorderDeviceManager recorderMgr = app.getRecorderDeviceManager();
            if (recorderMgr != null && recorderMgr.downloading) {
                downloadingSingle = true;
            }
        } else {
            downloadingSingle = true;
        }
        
        if (downloadingSingle) {
            Toast.makeText(self, "正在传输录音文件，请稍后再删除", Toast.LENGTH_SHORT).show();
            return;
        }

        App appInstance = App.getInstance();
        // The usage event is reported before the empty-selection check, so an empty batch is still
        // reported and then returns.
        HexUtil.reportEvent(appInstance.getItsid(), "AI录音机", "批量删除录音");
        
        // Entries are compared with getOriginalName of each display row, so they must be original
        // file names, not custom display names.
        ArrayList<String> targetPaths = (ArrayList<String>) this.payload;
        if (targetPaths.isEmpty()) {
            return;
        }
        
        Log.d("RecorderActivity", "开始批量删除，共 " + targetPaths.size() + " 个: " + targetPaths);
        
        // Compare against the underlying display list (without date headers)
        ArrayList<String> currentDisplay = self.displayList;
        // Walks backwards so remove(i) never shifts an index not yet visited; removing indices 2
        // and then 0 from a three-row list leaves the middle row intact.
        for (int i = currentDisplay.size() - 1; i >= 0; i--) {
            String displayItem = currentDisplay.get(i);
            String fileName = self.getOriginalName(displayItem);
            if (targetPaths.contains(fileName)) {
                currentDisplay.remove(i);
            }
        }
        
        // Manage mode is left before the items are rebuilt and pushed to the adapter.
        self.exitManageMode();
        ArrayList<Object> items = self.buildDisplayItems(currentDisplay);
        
        // The "暂无录音文件" placeholder goes only into the adapter items, not into displayList, so
        // later updates do not see it as a file row.
        if (items.isEmpty() && currentDisplay.isEmpty()) {
            items.add("暂无录音文件");
        }
        
        // A null adapter only skips the visual refresh; the delete queue below is still filled and
        // processed.
        RecorderFileAdapter adapter = self.fileListAdapter;
        if (adapter != null) {
            adapter.replaceItems(items);
        }
        
        // The queue is cleared and refilled in selection order. The in-progress flag and the
        // current name are reset so processDeleteQueue starts from the first entry rather than
        // waiting on an earlier delete.
        ArrayDeque<String> queue = self.deleteQueue;
        queue.clear();
        queue.addAll(targetPaths);
        self.deleteInProgress = false;
        self.currentDeletingName = "";
        self.processDeleteQueue();
    }

    /**
     * Kind 22: rebuilds the list only while a recording is active with a non-empty recording file
     * name; otherwise it logs the count and returns without touching displayList.
     */
    private final void refreshRecordingList() {
        RecorderCallback self = (RecorderCallback) this.target;
        List<String> fileList = (List<String>) this.payload;
        int fileCount = fileList.size();
        RecorderActivity activity = self.activity;
        String logMsg = "收到文件列表，文件数量: " + fileCount + ", 正在录音: " + activity.isRecording;
        Log.d("RecorderActivity", logMsg);
        
        if (!activity.isRecording || activity.recordingFileName.isEmpty()) {
            return;
        }
        
        ArrayList<String> displayList = activity.displayList;
        displayList.clear();
        
        // Sorts the payload list in place with ChatMessageOrderComparator (kind 1), so the
        // caller's list is reordered too.
        Collections.sort(fileList, new ChatMessageOrderComparator(self, 1));
        
        for (String fileName : fileList) {
            String timestamp = RecorderActivity.extractTimestamp(fileName);
            // Custom names are keyed by the timestamp extracted from the file name. A hit shows
            // the custom name with the original size text, for example custom "Meeting" on "rec_42
            // (1.2MB)" gives "Meeting (1.2MB)".
            if (activity.customNames.containsKey(timestamp)) {
                String customName = activity.customNames.get(timestamp);
                int openBracket = fileName.indexOf("(");
                int closeBracket = fileName.indexOf(")");
                // The bounds come straight from the first "(" and the first ")" without a presence
                // check, so file names with a custom entry are expected to carry a parenthesised
                // size.
                String sizeInfo = fileName.substring(openBracket + 1, closeBracket);
                String displayItem = customName + " (" + sizeInfo + ")";
                displayList.add(displayItem);
            } else {
                displayList.add(fileName);
            }
        }
        
        // The recording status row is inserted at index 0 after sorting, so it stays above every
        // file row regardless of comparator order.
        String recordingStatus = "\ud83d\udd34 \u6b63\u5728\u5f55\u97f3          ";
        String timeStr = activity.formatRecordingTime();
        displayList.add(0, recordingStatus.concat(timeStr));
        
        // buildDisplayItems converts the string rows into adapter items, including the date
        // headers mentioned in deleteSelectedRecordings.
        ArrayList<Object> adapterList = activity.buildDisplayItems(displayList);
        RecorderFileAdapter adapter = activity.fileListAdapter;
        adapter.replaceItems(adapterList);
    }

    /**
     * Kind 23: three outcomes. While recording, the list is rebuilt with the status row on top.
     * With no files, a single row remains: the pending save row or the placeholder text. Otherwise
     * a pending "保存中..." row is resolved to a real file, the remaining files are merged without
     * timestamp duplicates, and the whole list is sorted.
     */
    private final void updateFileList() {
        RecorderCallback callback = (RecorderCallback) this.target;
        List<String> files = (List<String>) this.payload;
        int fileSize = files.size();
        RecorderActivity activityRef = callback.activity;
        
        String log = "收到文件列表，文件数量: " + fileSize + ", 正在录音: " + activityRef.isRecording;
        Log.d("RecorderActivity", log);
        
        // One-slot holder for the first row, captured before displayList is cleared so it can be
        // restored or resolved later.
        String[] savingItem = new String[1];
        ArrayList<String> currentDisplay = activityRef.displayList;
        boolean isSaving;
        
        // Only the first row is inspected; a saving row further down is not detected.
        if (!currentDisplay.isEmpty() && currentDisplay.get(0).contains("保存中...")) {
            isSaving = true;
        } else {
            isSaving = false;
        }
        
        if (isSaving) {
            String firstItem = currentDisplay.get(0);
            savingItem[0] = firstItem;
            LogHelper.AppLogger.logBuilder(new StringBuilder("保存'保存中...'条目: "), firstItem, "RecorderActivity");
        }
        
        // Same rebuild as kind 22, but sorted with RecorderComparator (kind 1) and followed by a
        // storage info refresh. Any captured saving row is dropped here because the list is
        // cleared and not restored.
        if (activityRef.isRecording && !activityRef.recordingFileName.isEmpty()) {
            currentDisplay.clear();
            
            Collections.sort(files, new RecorderComparator(callback, 1));
            
            for (String fileName : files) {
                String ts = RecorderActivity.extractTimestamp(fileName);
                if (activityRef.customNames.containsKey(ts)) {
                    String customName = activityRef.customNames.get(ts);
                    int openBracket = fileName.indexOf("(");
                    int closeBracket = fileName.indexOf(")");
                    String sizeInfo = fileName.substring(openBracket + 1, closeBracket);
                    String displayItem = customName + " (" + sizeInfo + ")";
                    currentDisplay.add(displayItem);
                    LogHelper.AppLogger.logValue("使用自定义名称: ", displayItem, "RecorderActivity");
                } else {
                    currentDisplay.add(fileName);
                }
            }
            
            String timeStr = activityRef.formatRecordingTime();
            String finalTimeStr = "\ud83d\udd34 \u6b63\u5728\u5f55\u97f3          ".concat(timeStr);
            currentDisplay.add(0, finalTimeStr);
            
            String logInsert = "重新插入录音状态条目到第一行，时间: " + timeStr + "，总条目数: " + currentDisplay.size();
            Log.d("RecorderActivity", logInsert);
            
            ArrayList<Object> displayList = activityRef.buildDisplayItems(currentDisplay);
            activityRef.fileListAdapter.replaceItems(displayList);
            
            String finalLog = "文件列表已更新，保留录音状态，当前文件数: " + currentDisplay.size();
            Log.d("RecorderActivity", finalLog);
            
            RecorderActivity.updateStorageInfo(activityRef);
            return;
        }
        
        // The copy is what gets sorted below, so the caller's list keeps its order on the
        // non-recording paths.
        ArrayList<String> fileListCopy = new ArrayList<String>(files);
        if (fileListCopy.isEmpty()) {
            // With no files, a captured saving row is kept as the only entry; otherwise the
            // placeholder text fills the list. pruneSelection runs before the adapter gets the
            // rows on this path and on the merge path.
            if (isSaving) {
                String savingTime = savingItem[0];
                if (savingTime != null) {
                    currentDisplay.clear();
                    currentDisplay.add(0, savingTime);
                    Log.d("RecorderActivity", "文件列表为空，保留'保存中...'条目");
                } else {
                    currentDisplay.clear();
                    currentDisplay.add("暂无录音文件");
                    Log.d("RecorderActivity", "文件列表为空，添加提示条目");
                }
            } else {
                currentDisplay.clear();
                currentDisplay.add("暂无录音文件");
                Log.d("RecorderActivity", "文件列表为空，添加提示条目");
            }
            
            activityRef.pruneSelection();
            ArrayList<Object> emptyDisplay = activityRef.buildDisplayItems(currentDisplay);
            activityRef.fileListAdapter.replaceItems(emptyDisplay);
            RecorderActivity.updateStorageInfo(activityRef);
            return;
        }
        
        // The copy is ordered with comparator kind 2 before matching, so in the closest-match
        // search below ties go to whichever file that order puts first.
        Collections.sort(fileListCopy, new RecorderComparator(callback, 2));
        
        currentDisplay.clear();
        
        // The saving row is resolved in two stages: first an exact timestamp match, otherwise the
        // numerically closest timestamp. Example: saving timestamp 1000 against files with 990 and
        // 1012 gives differences 10 and 12, so the 990 file replaces the row.
        if (isSaving) {
            String savingTime = savingItem[0];
            if (savingTime != null) {
                String extractedTimestamp = RecorderActivity.extractTimestamp(savingTime);
                String logTime = "保存中条目时间戳: " + extractedTimestamp;
                Log.d("RecorderActivity", logTime);
                
                String matchedFileName = null;
                boolean foundExactMatch = false;
                
                for (String fileName : fileListCopy) {
                    String ts = RecorderActivity.extractTimestamp(fileName);
                    if (ts.equals(extractedTimestamp)) {
                        matchedFileName = fileName;
                        foundExactMatch = true;
                        LogHelper.AppLogger.logValue("找到匹配的文件: ", fileName, "RecorderActivity");
                        break;
                    }
                }
                
                // An exact match is added under its raw file name, without the custom-name
                // substitution that the closest-match branch applies.
                if (foundExactMatch && matchedFileName != null) {
                    currentDisplay.add(matchedFileName);
                    String logMatch = "已将'保存中...'条目更新为实际文件信息: " + matchedFileName;
                    Log.d("RecorderActivity", logMatch);
                } else {
                    // Long.MAX_VALUE is the "nothing yet" sentinel, and the strict < keeps the
                    // earliest file on equal differences.
                    long minDiff = Long.MAX_VALUE;
                    String closestFileName = null;
                    
                    for (String fileName : fileListCopy) {
                        String ts = RecorderActivity.extractTimestamp(fileName);
                        // Files whose timestamp is empty are skipped. A non-numeric timestamp on
                        // either side throws, is logged and skipped, so if the saving row's own
                        // timestamp is not numeric no file is chosen and the saving row is kept.
                        if (ts.isEmpty()) continue;
                        
                        try {
                            long timeDiff = Math.abs(Long.parseLong(extractedTimestamp) - Long.parseLong(ts));
                            if (timeDiff < minDiff) {
                                minDiff = timeDiff;
                                closestFileName = fileName;
                            }
                        } catch (NumberFormatException e) {
                            String errorMsg = "时间戳格式错误: " + e.getMessage();
                            Log.e("RecorderActivity", errorMsg);
                        }
                    }
                    
                    if (closestFileName != null) {
                        String logClosest = "找到最接近的文件: " + closestFileName + "，时间差: " + minDiff;
                        Log.d("RecorderActivity", logClosest);
                        
                        String customNameFile = closestFileName;
                        String fileTimestamp = RecorderActivity.extractTimestamp(closestFileName);
                        
                        if (activityRef.customNames.containsKey(fileTimestamp)) {
                            String custom = activityRef.customNames.get(fileTimestamp);
                            String sizeStr = "未知大小";
                            
                            // Unlike kinds 22 and 23's recording path, the size here is guarded by
                            // a "(" check and falls back to "未知大小" when the name carries none.
                            if (closestFileName.contains("(")) {
                                int openIdx = closestFileName.indexOf("(");
                                int closeIdx = closestFileName.indexOf(")");
                                sizeStr = closestFileName.substring(openIdx + 1, closeIdx);
                            }
                            
                            customNameFile = custom + " (" + sizeStr + ")";
                            LogHelper.AppLogger.logValue("使用自定义名称: ", customNameFile, "RecorderActivity");
                        }
                        
                        currentDisplay.add(customNameFile);
                        String logReplace = "已将'保存中...'条目更新为最接近的文件信息: " + customNameFile;
                        Log.d("RecorderActivity", logReplace);
                    } else {
                        currentDisplay.add(savingTime);
                        Log.d("RecorderActivity", "未找到匹配的文件，保留'保存中...'条目");
                    }
                }
            }
        }
        
        // A file is added only if no row already in the list shares its timestamp, which keeps the
        // file just matched to the saving row from appearing twice; custom names apply as above.
        for (String fileName : fileListCopy) {
            String ts = RecorderActivity.extractTimestamp(fileName);
            boolean exists = false;
            
            for (String existingItem : currentDisplay) {
                String existingTs = RecorderActivity.extractTimestamp(existingItem);
                if (existingTs.equals(ts)) {
                    exists = true;
                    break;
                }
            }
            
            if (!exists) {
                String ts2 = RecorderActivity.extractTimestamp(fileName);
                if (activityRef.customNames.containsKey(ts2)) {
                    String custom = activityRef.customNames.get(ts2);
                    String sizeStr = "未知大小";
                    
                    if (fileName.contains("(")) {
                        int openIdx = fileName.indexOf("(");
                        int closeIdx = fileName.indexOf(")");
                        sizeStr = fileName.substring(openIdx + 1, closeIdx);
                    }
                    
                    String customName = custom + " (" + sizeStr + ")";
                    currentDisplay.add(customName);
                    LogHelper.AppLogger.logValue("使用自定义名称: ", customName, "RecorderActivity");
                } else {
                    currentDisplay.add(fileName);
                }
            }
        }
        
        // The merged list is sorted with comparator kind 0, so the resolved saving row takes its
        // sorted place rather than staying first.
        Collections.sort(currentDisplay, new RecorderComparator(callback, 0));
        
        activityRef.pruneSelection();
        ArrayList<Object> finalDisplay = activityRef.buildDisplayItems(currentDisplay);
        activityRef.fileListAdapter.replaceItems(finalDisplay);
        
        String finalLog = "文件列表已更新，当前文件数: " + currentDisplay.size();
        Log.d("RecorderActivity", finalLog);
        
        RecorderActivity.updateStorageInfo(activityRef);
    }

    /**
     * Kind 24: clears the download state first, so the delete guard in kind 21 no longer sees a
     * transfer once a file has been saved. A duration load runs only when stripping the audio
     * extension leaves a non-empty id, and the adapter is redrawn either way.
     */
    private final void onFileSaved() {
        RecorderCallback handler = (RecorderCallback) this.target;
        RecorderActivity self = handler.activity;
        
        self.clearDownloadState();
        File downloadedFile = (File) this.payload;
        String originalName = downloadedFile.getName();
        String recordingId = RecorderActivity.stripAudioExtension(originalName);
        
        if (!recordingId.isEmpty()) {
            self.loadDurationAsync(recordingId);
        }
        
        RecorderFileAdapter adapter = self.fileListAdapter;
        adapter.notifyDataSetChanged();
    }

    /**
     * Kind 25: the target is a FragmentTasks.ChatMessageAppend whose own target is the
     * RecorderActivity. The payload is a String array whose first element is the located file
     * name, used only for the log after the list is redrawn.
     */
    private final void onFileLocated() {
        FragmentTasks.ChatMessageAppend receiver = (FragmentTasks.ChatMessageAppend) this.target;
        RecorderActivity activity = (RecorderActivity) receiver.target;
        RecorderFileAdapter adapter = activity.fileListAdapter;
        adapter.notifyDataSetChanged();
        
        String[] fileNameArr = (String[]) this.payload;
        String fileName = fileNameArr[0];
        LogHelper.AppLogger.logBuilder(new StringBuilder("文件已找到并显示在列表中: "), fileName, "RecorderActivity");
    }

    /**
     * Kind 26: logs the error and asks the interpretation screen to refresh its Bluetooth status;
     * the message itself is not shown to the user.
     */
    private final void onBluetoothError() {
        RoomEventListener listener = (RoomEventListener) this.target;
        String errorMsg = (String) this.payload;
        Log.e("SimultaneousInterpretationActivity", "蓝牙错误: " + errorMsg);
        
        SimultaneousInterpretationActivity activity = listener.activity;
        activity.updateBluetoothStatus();
    }

    /**
     * Kind 27: with fewer than two members only the log runs. Otherwise the first member whose id
     * is non-null and differs from the own userId becomes the target user. Example: members [self,
     * B, C] give targetUserId B.
     */
    private final void onRoomMembersLoaded() {
        RoomEventListener listener = (RoomEventListener) this.target;
        ArrayList<Friend> members = (ArrayList<Friend>) this.payload;
        Log.d("SimultaneousInterpretationActivity", "房间成员加载完成，共 " + members.size() + " 人");
        
        if (members.size() >= 2) {
            Iterator<Friend> iterator = members.iterator();
            while (iterator.hasNext()) {
                Friend member = iterator.next();
                String memberName = member.getUserId();
                
                SimultaneousInterpretationActivity activity = listener.activity;
                boolean isNotCurrentUser = (memberName != null) && !memberName.equals(activity.userId);
                
                if (isNotCurrentUser) {
                    activity.targetUserId = memberName;
                    LogHelper.AppLogger.logBuilder(new StringBuilder("检测到对方用户: "), activity.targetUserId, "SimultaneousInterpretationActivity");
                    break;
                }
            }
            
            SimultaneousInterpretationActivity activity = listener.activity;
            // Mode becomes 3 whenever two or more members are listed, even if the loop found no
            // other id; the room view is refreshed only when the mode actually changes.
            if (activity.mode != 3) {
                Log.d("SimultaneousInterpretationActivity", "房间已有两人，更新状态为同声传译中");
                activity.mode = 3;
                activity.refreshRoomView();
            }
        }
    }

    /**
     * Kind 28: the holder's c field carries the interpretation activity. After the toast, mode
     * returns to 1 and targetUserId is cleared before the view refresh, so the screen drops back
     * to its no-partner state.
     */
    private final void onInviteFailed() {
        MultiCallbackHolder holder = (MultiCallbackHolder) this.target;
        String errorMsg = (String) this.payload;
        Log.e("SimultaneousInterpretationActivity", "邀请发送失败: " + errorMsg);
        
        SimultaneousInterpretationActivity activity = (SimultaneousInterpretationActivity) holder.c;
        activity.showToast("邀请发送失败：对方可能不在线，请等待对方上线后再试");
        
        activity.mode = 1;
        activity.targetUserId = null;
        activity.refreshRoomView();
    }

    /**
     * Each case reads target and payload once at the top and returns at the end; none falls
     * through to the next case.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0: reassembles device frames from raw Bluetooth chunks. Bytes are appended to
            // the activity's receive buffer, which persists between tasks through MainActivity's
            // static accessors, so a partial frame waits for later chunks. Each pass of the loop
            // below either removes and dispatches one frame or stops.
            case 0: {
                BluetoothEventListener listener = (BluetoothEventListener) this.target;
                byte[] data = (byte[]) this.payload;
                
                // Full hex is logged only for chunks of up to 64 bytes; larger chunks log just
                // their length.
                if (data.length <= 64) {
                    String dataHex = HexUtil.toHex(data);
                    Log.d("MainActivity", "收到设备原始数据（长度=" + data.length + "）: " + dataHex);
                } else {
                    Log.d("MainActivity", "收到设备原始数据（长度=" + data.length + "，高吞吐数据，省略完整十六进制日志）");
                }
                
                MainActivity activity = (MainActivity) listener.target;
                
                int bleReceiveBufferLen = MainActivity.getBleReceiveBufferLen(activity);
                int newBufferLen = bleReceiveBufferLen + data.length;
                byte[] bleReceiveBuffer = MainActivity.getBleReceiveBuffer(activity);
                
                // If the new chunk does not fit after the buffered bytes, everything buffered is
                // discarded and the chunk is stored from offset 0; a single chunk longer than the
                // whole buffer would still not fit the arraycopy below.
                if (newBufferLen > bleReceiveBuffer.length) {
                    Log.w("MainActivity", "BLE接收缓冲区溢出，清空缓冲区: 旧len=" + MainActivity.getBleReceiveBufferLen(activity) + ", 新片=" + data.length);
                    MainActivity.setBleReceiveBufferLen(activity, 0);
                }
                
                byte[] tempBuffer = MainActivity.getBleReceiveBuffer(activity);
                int insertOffset = MainActivity.getBleReceiveBufferLen(activity);
                System.arraycopy(data, 0, tempBuffer, insertOffset, data.length);
                MainActivity.setBleReceiveBufferLen(activity, MainActivity.getBleReceiveBufferLen(activity) + data.length);
                
                // Fewer than 9 buffered bytes ends the loop and leaves them for the next chunk.
                while (true) {
                    if (MainActivity.getBleReceiveBufferLen(activity) >= 9) {
                        // Look for a frame header: 0xA5 followed by a plausible little-endian length
                        int headerIdx = -1;
                        // Candidates are searched only up to len − 9, so every accepted header has
                        // at least 9 bytes from its own position to the end of the buffered data.
                        int maxSearch = MainActivity.getBleReceiveBufferLen(activity) - 9;
                        int searchIdx = 0;
                        
                        while (searchIdx <= maxSearch) {
                            byte b0 = MainActivity.getBleReceiveBuffer(activity)[searchIdx];
                            if ((b0 & 0xFF) != 0xa5) {
                                searchIdx++;
                            } else {
                                byte b1 = MainActivity.getBleReceiveBuffer(activity)[searchIdx + 1];
                                byte b2 = MainActivity.getBleReceiveBuffer(activity)[searchIdx + 2];
                                // The candidate length is little-endian in bytes 1–2: bytes A5 10
                                // 00 give 16. A header is accepted only for 404 or a length from 6
                                // to 1024; otherwise the scan moves on one byte.
                                int expectedLen = (b1 & 0xFF) | ((b2 & 0xFF) << 8);
                                
                                if (expectedLen == 404 || (expectedLen >= 6 && expectedLen <= 1024)) {
                                    headerIdx = searchIdx;
                                    break;
                                }
                                searchIdx++;
                            }
                        }
                        
                        // With no acceptable header anywhere, the whole buffer is dropped and the
                        // task ends; the loop does not run again.
                        if (headerIdx == -1) {
                            Log.w("MainActivity", "未找到有效帧头，清空缓冲区: len=" + MainActivity.getBleReceiveBufferLen(activity));
                            MainActivity.setBleReceiveBufferLen(activity, 0);
                            return;
                        }
                        
                        // Bytes before the header are shifted out so the frame starts at index 0.
                        // System.arraycopy copies correctly even though source and destination are
                        // the same array.
                        if (headerIdx > 0) {
                            Log.d("MainActivity", "丢弃帧头前的垃圾数据: " + headerIdx + "字节");
                            byte[] buf = MainActivity.getBleReceiveBuffer(activity);
                            byte[] bufCopy = MainActivity.getBleReceiveBuffer(activity);
                            int copyLen = MainActivity.getBleReceiveBufferLen(activity) - headerIdx;
                            System.arraycopy(buf, headerIdx, bufCopy, 0, copyLen);
                            MainActivity.setBleReceiveBufferLen(activity, MainActivity.getBleReceiveBufferLen(activity) - headerIdx);
                        }
                        
                        byte lenByte0 = MainActivity.getBleReceiveBuffer(activity)[1];
                        byte lenByte1 = MainActivity.getBleReceiveBuffer(activity)[2];
                        // Frame sizes derive from the length L: normally L + 5 bytes, but L + 3
                        // when the command in bytes 3–4 is 3074 or 3075 and byte 5 is 3. Example:
                        // L = 16 gives 21, or 19 for those replies.
                        int payloadLength = (lenByte0 & 0xFF) | ((lenByte1 & 0xFF) << 8);
                        int expectedFrameLen = payloadLength + 3;
                        int maxAllowedLen = payloadLength + 5;
                        
                        if (MainActivity.getBleReceiveBufferLen(activity) >= 6) {
                            byte cmdByte1 = MainActivity.getBleReceiveBuffer(activity)[3];
                            byte cmdByte2 = MainActivity.getBleReceiveBuffer(activity)[4];
                            int cmdCode = (cmdByte1 & 0xFF) | ((cmdByte2 & 0xFF) << 8);
                            int replyType = MainActivity.getBleReceiveBuffer(activity)[5] & 0xFF;
                            
                            if (cmdCode == 3074 || cmdCode == 3075) {
                                if (replyType == 3) {
                                    maxAllowedLen = expectedFrameLen;
                                }
                            }
                        }
                        
                        // Starts at the expected frame end and can only move earlier, when the
                        // scan below finds a following header.
                        int terminatorIdx = maxAllowedLen;
                        
                        // Cut the frame short if a confident next header shows up inside it
                        for (int i = 1; i < MainActivity.getBleReceiveBufferLen(activity) && i < terminatorIdx; i++) {
                            byte b = MainActivity.getBleReceiveBuffer(activity)[i];
                            if ((b & 0xFF) == 0xa5) {
                                // A second 0xA5 counts as a header only when bytes i+1 to i+5 are
                                // already buffered and match the exact pattern checked below. Any
                                // weaker match is ignored, so stray 0xA5 bytes inside a payload do
                                // not split the frame.
                                int searchEnd = i + 5;
                                if (searchEnd < MainActivity.getBleReceiveBufferLen(activity)) {
                                    byte cmd1 = MainActivity.getBleReceiveBuffer(activity)[i + 1];
                                    byte cmd2 = MainActivity.getBleReceiveBuffer(activity)[i + 2];
                                    int cmdCode = (cmd1 & 0xFF) | ((cmd2 & 0xFF) << 8);
                                    
                                    byte sub1 = MainActivity.getBleReceiveBuffer(activity)[i + 3];
                                    byte sub2 = MainActivity.getBleReceiveBuffer(activity)[i + 4];
                                    int subReplyCode = (sub1 & 0xFF) | ((sub2 & 0xFF) << 8);
                                    
                                    int frameType = MainActivity.getBleReceiveBuffer(activity)[searchEnd] & 0xFF;
                                    
                                    if (cmdCode == 410) {
                                        if (subReplyCode == 3074 || subReplyCode == 3075) {
                                            if (frameType == 2 || frameType == 3) {
                                                // Builds the warning text from maxAllowedLen and the
                                                // offset i with the three fragments; afterwards the
                                                // frame is cut at i so the next pass starts on the
                                                // second header.
                                                String warnMsg = androidx.recyclerview.widget.TextHelpers.b(maxAllowedLen, i,
                                                    "\u26a0\ufe0f 发现 BLE 底层丢包截断！本包预期长 ",
                                                    " 但在偏移 ",
                                                    " 处找到极高置信度的下一包帧头，实行保护性阻断！");
                                                Log.w("MainActivity", warnMsg);
                                                terminatorIdx = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Only an uncut frame waits for more data: with 21 bytes expected and 15
                        // buffered the task returns. A frame cut at an inner header is emitted
                        // immediately even if shorter than expected.
                        if (terminatorIdx == maxAllowedLen) {
                            if (MainActivity.getBleReceiveBufferLen(activity) < maxAllowedLen) {
                                return;
                            }
                        }
                        
                        // The frame is copied out, the rest shifted to the front and the length
                        // reduced before dispatching. Each frame goes to HexUtil.dispatchFrames
                        // with a fresh DeviceEventDispatcher (kind 0) around the activity.
                        byte[] frameBytes = Arrays.copyOf(MainActivity.getBleReceiveBuffer(activity), terminatorIdx);
                        byte[] bufShift = MainActivity.getBleReceiveBuffer(activity);
                        int shiftLen = MainActivity.getBleReceiveBufferLen(activity) - terminatorIdx;
                        System.arraycopy(bufShift, terminatorIdx, MainActivity.getBleReceiveBuffer(activity), 0, shiftLen);
                        MainActivity.setBleReceiveBufferLen(activity, MainActivity.getBleReceiveBufferLen(activity) - terminatorIdx);
                        
                        DeviceEventDispatcher dispatcher = new DeviceEventDispatcher(new ActivityHolder(activity), 0);
                        HexUtil.dispatchFrames(frameBytes, dispatcher);
                    } else {
                        break;
                    }
                }
                return;
            }
            // Kind 1: logs the error. Only errors that isReconnectBleErrorStatic classifies as
            // reconnect-related trigger recovery, in a fixed order: interrupted import handling,
            // the image-transfer policy, then the reconnecting display.
            case 1: {
                BluetoothEventListener listener = (BluetoothEventListener) this.target;
                String errorMsg = (String) this.payload;
                Log.e("MainActivity", "蓝牙错误: " + errorMsg);
                
                MainActivity activity = (MainActivity) listener.target;
                boolean isReconnect = MainActivity.isReconnectBleErrorStatic(activity, errorMsg);
                
                if (isReconnect) {
                    MainActivity.handleBleImportInterrupted2(activity, errorMsg);
                    MainActivity.invokeHandleInterruptedImageTransferWithPolicy(activity, errorMsg);
                    MainActivity.invokeShowBleReconnectingState(activity);
                }
                return;
            }
            // Kind 2: the dispatcher's owner is an ActivityHolder holding MainActivity. The name
            // view may be absent, in which case only the log runs.
            case 2: {
                DeviceEventDispatcher dispatcher = (DeviceEventDispatcher) this.target;
                ActivityHolder listener = (ActivityHolder) dispatcher.owner;
                TextView tvDeviceName = MainActivity.getTvDeviceName((MainActivity) listener.activity);
                
                if (tvDeviceName != null) {
                    TextView nameView = MainActivity.getTvDeviceName((MainActivity) listener.activity);
                    String deviceName = (String) this.payload;
                    nameView.setText(deviceName);
                }
                
                String deviceName = (String) this.payload;
                LogHelper.AppLogger.logValue("收到设备名称: ", deviceName, "MainActivity");
                return;
            }
            // Kind 3: an open device dialog is dismissed first so the failure dialog is not
            // stacked on it. The retry button runs MainActivityAction (kind 3) and the cancel
            // button has no action.
            case 3: {
                MainScanCallback callback = (MainScanCallback) this.target;
                String errorMsg = (String) this.payload;
                Log.e("MainActivity", "蓝牙错误: " + errorMsg);
                
                MainActivity activity = callback.activity;
                if (MainActivity.getDeviceDialog(activity) != null && MainActivity.getDeviceDialog(activity).isShowing()) {
                    MainActivity.getDeviceDialog(activity).dismiss();
                }
                
                String title = "蓝牙搜索失败";
                String message = errorMsg;
                String positiveBtn = "重新搜索";
                MainActivityAction positiveAction = new MainActivityAction(activity, 3);
                String negativeBtn = "取消";
                AppUtils.showConfirmDialog(activity, title, message, positiveBtn, positiveAction, negativeBtn, null);
                return;
            }
            // Kind 4: only the HTTP status code is used; the response body is not read here.
            case 4: {
                DeviceEventDispatcher dispatcher = (DeviceEventDispatcher) this.target;
                Response response = (Response) this.payload;
                String word = "说明书加载失败（HTTP " + response.code() + "）";
                
                ManualDetailActivity activity = (ManualDetailActivity) dispatcher.owner;
                activity.showMessage(word);
                return;
            }
            // Kind 5: renders a manual JSON object into contentLayout in a fixed order: title,
            // text with images, videos, then documents. The loading view is swapped for the scroll
            // view before anything is added.
            case 5: {
                DeviceEventDispatcher dispatcher = (DeviceEventDispatcher) this.target;
                ManualDetailActivity activity = (ManualDetailActivity) dispatcher.owner;
                
                activity.loadingView.setVisibility(View.GONE);
                activity.scrollView.setVisibility(View.VISIBLE);
                
                JSONObject data = (JSONObject) this.payload;
                String title = data.optString("title", "");
                
                // A non-empty title is shown both in titleView and, markdown stripped, as a bold
                // 20sp first content view.
                if (!TextUtils.isEmpty(title)) {
                    activity.titleView.setText(title);
                }
                
                if (!TextUtils.isEmpty(title)) {
                    TextView titleText = new TextView(activity);
                    titleText.setText(ManualDetailActivity.stripMarkdown(title));
                    titleText.setTextColor(0xFF1A1A2E);
                    titleText.setTextSize(20.0f);
                    titleText.setTypeface(null, android.graphics.Typeface.BOLD);
                    titleText.setPadding(0, 8, 0, 12);
                    activity.contentLayout.addView(titleText);
                }
                
                JSONArray imagesArr = data.optJSONArray("images");
                // The same parseImageUrls helper turns both the "images" and the "videos" arrays
                // into URL lists.
                ArrayList<String> images = ManualDetailActivity.parseImageUrls(imagesArr);
                
                JSONArray videosArr = data.optJSONArray("videos");
                ArrayList<String> videos = ManualDetailActivity.parseImageUrls(videosArr);
                
                ArrayList<JSONObject> otherAttachments = new ArrayList<JSONObject>();
                JSONArray attachmentsArr = data.optJSONArray("attachments");
                // Attachments are classified by case-insensitive type: "video" and "image" URLs,
                // taken from "url" or else "src", are merged into those lists when non-empty and
                // not already present. Everything else is kept for the document list. A failing
                // entry is skipped without stopping the loop.
                if (attachmentsArr != null) {
                    for (int i = 0; i < attachmentsArr.length(); i++) {
                        try {
                            JSONObject attachItem = attachmentsArr.optJSONObject(i);
                            if (attachItem != null) {
                                String type = attachItem.optString("type", "").toLowerCase();
                                String url = attachItem.optString("url", attachItem.optString("src", ""));
                                String videoType = "video";
                                if (videoType.equals(type)) {
                                    if (!TextUtils.isEmpty(url) && !videos.contains(url)) {
                                        videos.add(url);
                                    }
                                } else {
                                    String imageType = "image";
                                    if (imageType.equals(type)) {
                                        if (!TextUtils.isEmpty(url) && !images.contains(url)) {
                                            images.add(url);
                                        }
                                    } else {
                                        otherAttachments.add(attachItem);
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                
                // Documents may be objects, whose name falls back to the url, or plain values,
                // which become a name with an empty url. An entry is skipped when its name is
                // empty or matches the "name" of an attachment already collected.
                JSONArray docsArr = data.optJSONArray("docs");
                if (docsArr != null) {
                    for (int i = 0; i < docsArr.length(); i++) {
                        try {
                            Object docObj = docsArr.get(i);
                            String name, url;
                            if (docObj instanceof JSONObject) {
                                JSONObject docJson = (JSONObject) docObj;
                                name = docJson.optString("name", docJson.optString("url", ""));
                                url = docJson.optString("url", "");
                            } else {
                                name = String.valueOf(docObj);
                                url = "";
                            }
                            
                            if (!TextUtils.isEmpty(name)) {
                                boolean exists = false;
                                for (JSONObject attach : otherAttachments) {
                                    String attachName = attach.optString("name", "");
                                    if (name.equals(attachName)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    JSONObject docJson = new JSONObject();
                                    docJson.put("name", name);
                                    docJson.put("url", url);
                                    otherAttachments.add(docJson);
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                
                String text = data.optString("text", "");
                String summary = data.optString("summary_text", "");
                // summary_text wins over text when present, but contentText is used only in the
                // fallback below.
                String contentText = TextUtils.isEmpty(summary) ? text : summary;
                
                boolean textRendered = false;
                // Each imagePattern match splits text: the non-blank text before it becomes a text
                // view and match group 2, trimmed and made absolute, becomes an image view.
                // Example: matches at 2–10 and 15–20 in a 25-char text give text 0–2, image, text
                // 10–15, image, then the tail 20–25.
                if (!TextUtils.isEmpty(text)) {
                    Matcher matcher = ManualDetailActivity.imagePattern.matcher(text);
                    int lastEnd = 0;
                    while (matcher.find()) {
                        textRendered = true;
                        String textBefore = text.substring(lastEnd, matcher.start());
                        if (!textBefore.trim().isEmpty()) {
                            String strippedText = ManualDetailActivity.stripMarkdown(textBefore);
                            activity.addTextView(strippedText);
                        }
                        
                        String rawUrl = matcher.group(2).trim();
                        String absUrl = ManualDetailActivity.toAbsoluteUrl(rawUrl);
                        activity.addImageView(absUrl);
                        lastEnd = matcher.end();
                    }
                    
                    if (textRendered) {
                        String textAfter = text.substring(lastEnd);
                        if (!textAfter.trim().isEmpty()) {
                            String strippedText = ManualDetailActivity.stripMarkdown(textAfter);
                            activity.addTextView(strippedText);
                        }
                    }
                }
                
                // Runs when text is empty or has no inline matches: one block of summary-or-text
                // is added, followed by every collected image. When inline images were found, the
                // separate images list is not rendered.
                if (!textRendered) {
                    String strippedText = ManualDetailActivity.stripMarkdown(contentText);
                    activity.addTextView(strippedText);
                    for (String imgUrl : images) {
                        String absUrl = ManualDetailActivity.toAbsoluteUrl(imgUrl);
                        activity.addImageView(absUrl);
                    }
                }
                
                // Each video gets an inflated row whose thumbnail Glide loads from the video URL
                // itself, with the robot avatar as placeholder; tapping opens
                // ManualMediaClickListener (kind 1).
                for (String videoUrl : videos) {
                    String absUrl = ManualDetailActivity.toAbsoluteUrl(videoUrl);
                    View videoView = LayoutInflater.from(activity).inflate(R.layout.item_manual_video, activity.contentLayout, false);
                    
                    ImageView thumbnailIv = videoView.findViewById(R.id.iv_video_thumbnail);
                    View playOverlay = videoView.findViewById(R.id.iv_video_play);
                    playOverlay.setVisibility(View.VISIBLE);
                    
                    Glide.with(activity).load(absUrl)
                        .placeholder(R.drawable.ic_avatar_robot).centerCrop().into(thumbnailIv);
                    
                    videoView.setOnClickListener(new ManualMediaClickListener(activity, absUrl, 1));
                    activity.contentLayout.addView(videoView);
                }
                
                for (JSONObject attach : otherAttachments) {
                    View docView = LayoutInflater.from(activity).inflate(R.layout.item_manual_doc, activity.contentLayout, false);
                    TextView docNameTv = docView.findViewById(R.id.tv_doc_name);
                    
                    String url = attach.optString("url", "");
                    String displayName = "";
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            displayName = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {
                            displayName = url;
                        }
                        
                        // Characters 47, 92 and 63 are '/', '\\' and '?': the decoded URL is cut
                        // to its last path segment and any query is dropped. Example:
                        // "/files/a%20b.pdf?x=1" becomes "a b.pdf".
                        int slashIdx = Math.max(displayName.lastIndexOf(47), displayName.lastIndexOf(92));
                        if (slashIdx >= 0) {
                            displayName = displayName.substring(slashIdx + 1);
                        }
                        
                        int queryIdx = displayName.indexOf(63);
                        if (queryIdx >= 0) {
                            displayName = displayName.substring(0, queryIdx);
                        }
                    }
                    
                    // A "name" key overrides the derived name, and an empty result, including an
                    // empty "name", becomes "文档".
                    displayName = attach.optString("name", displayName);
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = "文档";
                    }
                    
                    docNameTv.setText(displayName);
                    String hintUrl = attach.optString("url", "");
                    String hintManualUrl = attach.optString("manual_url", "");
                    String manualKey = attach.optString("keyvalue", "");
                    
                    // The click handler receives the url, manual_url and keyvalue fields (each ""
                    // when absent) plus kind 0.
                    ActionClickListener2 clickListener = new ActionClickListener2(activity, hintUrl, hintManualUrl, manualKey, 0);
                    docView.setOnClickListener(clickListener);
                    activity.contentLayout.addView(docView);
                }
                return;
            }
            // Kind 6: fills the order screen. The status label goes into productNameText, the
            // order id into productPriceText and the time into productCountText. One item row is
            // built per child, the action buttons are chosen by status, and the content view is
            // revealed.
            case 6: {
                OrderResponseCallback callback = (OrderResponseCallback) this.target;
                Order orderData = (Order) this.payload;
                
                OrderDetailActivity activity = callback.activity;
                activity.order = orderData;
                
                String status = activity.order.getOrderStatus();
                String statusText = "未知状态";
                
                if (status != null) {
                    // Unmapped codes, and a null status, keep "未知状态"; "3", "10" and "99" all read
                    // as completed.
                    switch(status) {
                        case "1": statusText = "待付款"; break;
                        case "3":
                        case "10":
                        case "99": statusText = "已完成"; break;
                        case "4": statusText = "待发货"; break;
                        case "9": statusText = "已发货"; break;
                    }
                }
                
                activity.productNameText.setText(statusText);
                // Default colour for every status without its own entry; only "1", "4" and "9" get
                // distinct colours, so completed orders share the default.
                int textColor = -6710887;
                
                if (status != null) {
                    switch(status) {
                        case "1": textColor = -38037; break;
                        case "4": textColor = -26624; break;
                        case "9": textColor = -11751600; break;
                    }
                }
                
                activity.productNameText.setTextColor(textColor);
                activity.productPriceText.setText(activity.order.getId());
                
                String time = activity.order.getTime();
                if (time == null) time = "";
                // A null time becomes "" before slashes are replaced, so "a/b/c" shows as "a-b-c"
                // and a missing time shows blank.
                time = time.replace("/", "-");
                activity.productCountText.setText(time);
                
                double total = activity.calculateTotal();
                // Locale.US keeps '.' as the decimal separator whatever the device locale; a total
                // of 37.5 shows "¥37.50".
                String totalText = "¥" + String.format(Locale.US, "%.2f", total);
                activity.productTotalText.setText(totalText);
                // Existing rows are removed first so a repeated delivery does not duplicate items.
                activity.itemsLayout.removeAllViews();
                
                List<OrderItem> items = activity.order.getChildren();
                for (OrderItem item : items) {
                    ViewGroup itemsLayout = activity.itemsLayout;
                    int itemViewRes = R.layout.item_order_detail_product;
                    View itemView = LayoutInflater.from(activity).inflate(itemViewRes, activity.itemsLayout, false);
                    
                    ImageView ivThumb = itemView.findViewById(R.id.iv_order_product);
                    TextView tvName = itemView.findViewById(R.id.tv_product_name);
                    TextView tvAddon = itemView.findViewById(R.id.tv_product_spec);
                    TextView tvPrice = itemView.findViewById(R.id.tv_product_price);
                    TextView tvQuantity = itemView.findViewById(R.id.tv_product_quantity);
                    TextView tvSubtotal = itemView.findViewById(R.id.tv_product_subtotal);
                    
                    tvName.setText(item.getProductName());
                    
                    // The spec line is made visible only when non-empty; otherwise it keeps the
                    // layout's own visibility.
                    if (!TextUtils.isEmpty(item.getAdd())) {
                        tvAddon.setText(item.getAdd());
                        tvAddon.setVisibility(View.VISIBLE);
                    }
                    
                    String priceStr = item.getPrice();
                    if (priceStr == null) priceStr = "";
                    priceStr = priceStr.trim();
                    
                    // An unparseable or empty price shows "0.00"; the subtotal needs both price
                    // and an integer quantity. Example: "12.5" and "3" give "小计：¥37.50", while a
                    // quantity of "2.0" fails Integer.parseInt and gives 0.00.
                    String priceText = "0.00";
                    try {
                        double priceVal = Double.parseDouble(priceStr);
                        priceText = String.format(Locale.US, "%.2f", priceVal);
                    } catch (Exception e) {}
                    
                    tvPrice.setText("¥" + priceText);
                    tvQuantity.setText("x" + item.getNum());
                    
                    String subtotalLabel = "小计：¥";
                    String qtyStr = item.getNum();
                    String subtotalText;
                    
                    try {
                        double unitPrice = Double.parseDouble(priceStr);
                        String cleanQty = (qtyStr == null) ? "" : qtyStr.trim();
                        int qty = Integer.parseInt(cleanQty);
                        subtotalText = String.format(Locale.US, "%.2f", unitPrice * qty);
                    } catch (Exception e) {
                        subtotalText = "0.00";
                    }
                    
                    tvSubtotal.setText(subtotalLabel + subtotalText);
                    
                    // The image URL is passed through normalizeAvatarUrl; an empty result sets the
                    // placeholder directly instead of calling Glide.
                    String rawImg = AppUtils.normalizeAvatarUrl(item.getImageUrl());
                    if (!TextUtils.isEmpty(rawImg)) {
                        Glide.with(activity).load(rawImg)
                            .placeholder(R.drawable.ic_order_placeholder).error(R.drawable.ic_order_placeholder).centerCrop()
                            .into(ivThumb);
                    } else {
                        ivThumb.setImageResource(R.drawable.ic_order_placeholder);
                    }
                    
                    itemsLayout.addView(itemView);
                }
                
                // All three buttons are hidden first, then status "1" reveals contact and support.
                // Statuses accepted by isRefundableStatus keep the action area visible and start
                // fetchTrackingInfo; any other status hides the action area.
                activity.contactButton.setVisibility(View.GONE);
                activity.supportButton.setVisibility(View.GONE);
                activity.refundButton.setVisibility(View.GONE);
                
                if ("1".equals(status)) {
                    activity.actionLayout.setVisibility(View.VISIBLE);
                    activity.contactButton.setVisibility(View.VISIBLE);
                    activity.supportButton.setVisibility(View.VISIBLE);
                } else if (OrderDetailActivity.isRefundableStatus(status)) {
                    activity.actionLayout.setVisibility(View.VISIBLE);
                    activity.refundButton.setVisibility(View.GONE);
                    activity.fetchTrackingInfo();
                } else {
                    activity.actionLayout.setVisibility(View.GONE);
                }
                
                // The loaded flag is set only after the list view is shown, at the end of this
                // branch.
                activity.statusPanel.setVisibility(View.GONE);
                activity.loadingView.setVisibility(View.GONE);
                activity.errorView.setVisibility(View.GONE);
                activity.listView.setVisibility(View.VISIBLE);
                activity.loaded = true;
                return;
            }
            // Kind 7: -1 is Activity.RESULT_OK, set before finish() so the calling screen receives
            // it.
            case 7: {
                OrderResponseCallback callback = (OrderResponseCallback) this.target;
                String successMessage = (String) this.payload;
                
                OrderDetailActivity activity = callback.activity;
                activity.setResult(-1);
                
                Toast.makeText(activity, successMessage, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            // Kind 8: shows the IOException message in a toast; the screen stays open and no pay
            // state is reset here.
            case 8: {
                OrderResponseCallback callback = (OrderResponseCallback) this.target;
                IOException ioException = (IOException) this.payload;
                
                String errorMessage = "支付请求失败: " + ioException.getMessage();
                OrderDetailActivity activity = callback.activity;
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            // Kind 9: plays synthesized speech bytes. Any previous player is released, the bytes
            // are written to a temp file in the cache directory, and a new player is prepared
            // synchronously from that file. Playback starts through the Bluetooth audio router
            // when one exists, otherwise directly.
            case 9: {
                byte[] audioBytes = (byte[]) this.payload;
                PhotoTranslateCallback callback = (PhotoTranslateCallback) this.target;
                PhotoTranslateActivity self = callback.activity;
                
                try {
                    if (self.mediaPlayer != null) {
                        self.mediaPlayer.release();
                        self.mediaPlayer = null;
                    }
                    
                    File tempFile = File.createTempFile("azure_tts_", ".wav", self.getCacheDir());
                    
                    // try-with-resources closes the stream before the player opens the file, so
                    // the data is fully written first.
                    try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                        fos.write(audioBytes);
                    }
                    
                    self.mediaPlayer = new MediaPlayer();
                    // Stream type comes from BluetoothScoManager only when a router is attached;
                    // otherwise 0 is used.
                    int streamType = (self.bluetoothRouter != null) ? BluetoothScoManager.getPreferredAudioMode() : 0;
                    self.mediaPlayer.setAudioStreamType(streamType);
                    self.mediaPlayer.setDataSource(tempFile.getAbsolutePath());
                    self.mediaPlayer.prepare();
                    
                    // Both listeners are given the temp file (kind 1 each), so completion and
                    // error handling both know which file this playback used.
                    self.mediaPlayer.setOnCompletionListener(new AudioCompletionListener(self, tempFile, 1));
                    self.mediaPlayer.setOnErrorListener(new MediaErrorListener2(self, tempFile, 1));
                    
                    MediaPlayer mp = self.mediaPlayer;
                    BluetoothScoManager router = self.bluetoothRouter;
                    if (router != null) {
                        PhotoTranslateGuardTask task = new PhotoTranslateGuardTask(self, mp, 2);
                        router.playTtsWithAudioRoute(task);
                    } else {
                        mp.start();
                    }
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    // Any of the four listed exceptions is logged with a message prefix; nothing
                    // is shown to the user.
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("播放译文音频失败: "), "PhotoTranslateActivity");
                }
                return;
            }
            // Kind 10: deletes a comment with an HTTP DELETE and no body. The URL is the base, the
            // comment id, "?external_user_id=" and the URL-encoded stored token. The result
            // reaches MultiCallback (kind 26) through HttpCallbackAdapter (kind 24).
            case 10: {
                PostDetailActivity activity = (PostDetailActivity) this.target;
                PostComment comment = (PostComment) this.payload;
                
                long commentId = comment.getId();
                MultiCallback callback = new MultiCallback(activity, false, comment, 26);
                MediaType JSON_MEDIA_TYPE = HttpApi.jsonMediaType;
                
                String baseUrl = "https://app.example:5001/api/v1/yueyue/comments/";
                String token = RelayHttp.getStoredToken(activity);
                StringBuilder urlBuilder = StringUtil.buildUrl(commentId, baseUrl, "?external_user_id=");
                String encodedToken = HttpApi.urlEncode(token);
                urlBuilder.append(encodedToken);
                String url = urlBuilder.toString();
                
                HttpCallbackAdapter bool = new HttpCallbackAdapter(callback, 24);
                HttpApi.sendRequest(url, "DELETE", null, bool);
                return;
            }
            // Kind 11: acts only while the paying flag is still set, so it does nothing once the
            // payment chain has finished or been reset.
            case 11: {
                ProductDetailActivity activity = (ProductDetailActivity) this.target;
                if (activity.paying) {
                    String orderNo = activity.currentOrderNo;
                    String msg = "【支付】支付链超时（45s），自动重置 | orderNo=" + orderNo;
                    Log.e("ProductDetail", msg);
                    TextView tvPay = (TextView) this.payload;
                    activity.resetPayState(tvPay);
                    String toastMsg = "支付超时，请重试";
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Kind 12: resets the pay button state from the payload view, then reports a network
            // error.
            case 12: {
                PaymentStepCallback callback = (PaymentStepCallback) this.target;
                
                ProductDetailActivity activity = callback.activity;
                TextView tvPay = (TextView) this.payload;
                
                activity.resetPayState(tvPay);
                String msg = "网络异常";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Kind 13: the layout is visible only when status is exactly "0"; any other value,
            // including null, hides it, and a null layout is ignored.
            case 13: {
                String status = (String) this.payload;
                LinearLayout deviceStatusLayout = (LinearLayout) this.target;
                
                if (deviceStatusLayout != null) {
                    String normalStatus = "0";
                    int visibility = normalStatus.equals(status) ? View.VISIBLE : View.GONE;
                    deviceStatusLayout.setVisibility(visibility);
                }
                return;
            }
            // Kind 14: same reset as kind 12, with the order-creation failure message.
            case 14: {
                PaymentStepCallback callback = (PaymentStepCallback) this.target;
                
                ProductDetailActivity activity = callback.activity;
                TextView tvPay = (TextView) this.payload;
                
                activity.resetPayState(tvPay);
                String msg = "创建订单失败";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Kinds 15 to 28 delegate to the private helpers above, which perform their own casts.
            case 15: {
                onServiceSelected();
                return;
            }
            case 16: {
                authenticateAndConnect();
                return;
            }
            case 17: {
                showServiceStatus();
                return;
            }
            case 18: {
                appendMessage();
                return;
            }
            case 19: {
                showErrorToast();
                return;
            }
            case 20: {
                onConversationCreated();
                return;
            }
            case 21: {
                deleteSelectedRecordings();
                return;
            }
            case 22: {
                refreshRecordingList();
                return;
            }
            case 23: {
                updateFileList();
                return;
            }
            case 24: {
                onFileSaved();
                return;
            }
            case 25: {
                onFileLocated();
                return;
            }
            case 26: {
                onBluetoothError();
                return;
            }
            case 27: {
                onRoomMembersLoaded();
                return;
            }
            case 28: {
                onInviteFailed();
                return;
            }
            // Kind 29 and any unlisted kind: interpretation errors. A toast appears only for
            // errors that isNetworkError recognises, and translation is stopped whenever it is
            // running, whatever the error.
            default: {
                RoomEventListener listener = (RoomEventListener) this.target;
                String errorMsg = (String) this.payload;
                Log.e("SimultaneousInterpretationActivity", "同声传译错误: " + errorMsg);
                
                SimultaneousInterpretationActivity activity = listener.activity;
                boolean isNetworkError = SimultaneousInterpretationActivity.isNetworkError(errorMsg);
                
                if (isNetworkError) {
                    String networkMsg = "网络连接失败，无法使用翻译服务，请检查网络设置";
                    activity.showToast(networkMsg);
                }
                
                if (activity.translating) {
                    activity.stopTranslation();
                }
                return;
            }
        }
    }
}
