/*
 * Runs one deferred callback, picked by the integer kind given at construction, against a target
 * object and a payload. Each kind casts target and payload to the types it expects and forwards to
 * a success, error or data method, often after adding a prefix to the error text. Some kinds do
 * blocking work themselves: downloading an image over HTTP, appending to a log file, or preparing
 * a speech model with a timed retry. Other kinds hop to the UI thread through the activity held by
 * a CustomerServiceHandler. The creator must pair each kind with matching target and payload
 * types, because every cast is unchecked and a mismatch throws ClassCastException from run().
 */
package com.pelverex.ai.service;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.ConversationDto;
import com.pelverex.ai.model.KefuAuthResponse;

import app.dispatch.TaskDispatcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Immutable so one instance can be posted to any Handler or executor and run once; which branch of
 * run() executes depends only on kind.
 */
public final class CallbackDispatcher implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 28 have their own cases and every other value takes
     * the default device-connected path.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Argument order is target, kind, payload, which differs from the field declaration order.
     */
    public CallbackDispatcher(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {//下载图片
                // Kind 0 opens a network connection and reads the whole response, so it has to run
                // off the main thread; an error thrown there would be caught below and only
                // logged.
                String urlString = (String) payload;
                ImageRecognitionBleHandler handler = (ImageRecognitionBleHandler) target;
                handler.getClass();
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connect waits at most 5 s and each read waits at most 8 s; a timeout lands
                    // in the catch below and no image is saved.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(8000);
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Only 2xx codes count as success; redirects are followed first, so a 301 that
                    // leads to a 200 still succeeds.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IOException("HTTP状态码异常: " + responseCode);
                    }
                    InputStream inputStream = connection.getInputStream();
                    byte[] bgBytes;
                    try {
                        int bufferSize = 8192;
                        byte[] buffer = new byte[bufferSize];
                        // The body is capped at 20 MiB and the buffer starts at 1 MiB, so small
                        // images never trigger a copy.
                        int maxBytes = 20 * 1024 * 1024;
                        byte[] bytes = new byte[Math.min(maxBytes, 1024 * 1024)];
                        int totalBytes = 0;
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // When a chunk would overflow, the array grows to fit it plus one more
                            // 8192-byte read. For example, total 1048476 plus read 8192 gives
                            // newSize 1064860.
                            if (totalBytes + bytesRead > bytes.length) {
                                int newSize = Math.min(totalBytes + bytesRead + bufferSize, maxBytes);
                                // At the 20 MiB cap newSize can't exceed the current length, so
                                // the loop stops and any remaining bytes are dropped without an
                                // error.
                                if (newSize <= bytes.length) break;
                                bytes = Arrays.copyOf(bytes, newSize);
                            }
                            System.arraycopy(buffer, 0, bytes, totalBytes, bytesRead);
                            totalBytes += bytesRead;
                            if (totalBytes >= maxBytes) break;
                        }
                        // Trims the array to the bytes actually read, so saveImage never sees the
                        // unused tail.
                        bgBytes = Arrays.copyOf(bytes, totalBytes);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    // An empty 2xx body is turned into an exception so it is logged as a failure
                    // instead of being saved.
                    if (bgBytes == null || bgBytes.length == 0) {
                        throw new IOException("HTTP下载内容为空");
                    }
                    Log.d("ImageRecognitionBleHandler", "HTTP图片下载成功: " + urlString + ", " + bgBytes.length + " bytes");
                    handler.saveImage(bgBytes);
                    // This break leaves the switch after success; the finally block below still
                    // runs and disconnects.
                    break;
                } catch (Exception e) {
                    Log.w("ImageRecognitionBleHandler", "HTTP图片下载失败: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }
            case 1:
                ((androidx.appcompat.widget.MatchListCallback) target).onSuccess((ArrayList) payload);
                break;
            case 2:
                ((ChatHistoryCallback) target).onSuccess((String) payload);
                break;
            case 3: {
                // Kinds 3, 9, 13 and 14 pass only the exception message on, so a null message
                // reaches onError as null.
                String errorMsg = ((java.io.IOException) payload).getMessage();
                ((ChatHistoryCallback) target).onError(errorMsg);
                break;
            }
            case 4: {
                String errorMsg = "认证失败: " + (String) payload;
                ((CustomerServiceHandler) target).onError(errorMsg);
                break;
            }

            case 5: {
                // Kinds 5 and 6 reach the handler through the service's registerCallback field,
                // which can be cleared at any time; when it is null the result is dropped.
                CustomerServiceHandler sessionHandler = ((KefuChatService) ((TaskDispatcher) target).target).registerCallback;
                if (sessionHandler != null) {
                    String errorMsg = "创建会话失败: " + (String) payload;
                    sessionHandler.onError(errorMsg);
                }
                break;

            }
            case 6: {
                CustomerServiceHandler handler = ((KefuChatService) ((TaskDispatcher) target).target).registerCallback;
                if (handler != null) {
                    ConversationDto record;
                    record = (ConversationDto) payload;
                    Log.d("QuickCustomerService", "会话创建: id=" + record.getId() + ", status=" + record.getStatus());
                    // ActivityTask kind 20 carries the new conversation to the handler on the UI
                    // thread, because this runnable may run on a network thread.
                    com.pelverex.ai.ActivityTask task = new com.pelverex.ai.ActivityTask(handler, 20, record);
                    handler.activity.runOnUiThread(task);
                }
                break;
            }

            case 7: {
                ChatHistoryCallback callback = (ChatHistoryCallback) target;
                KefuChatService sessionManager = callback.kefuChatService;
                // Kind 7 replays a batch of pending messages, posting one UI task per message in
                // list order. The field is read once before the loop, and that handler receives
                // every message.
                CustomerServiceHandler handler = sessionManager.registerCallback;
                if (handler != null) {
                    List<ChatMessage> pendingMessages;
                    pendingMessages = (List<ChatMessage>) payload;
                    if (!pendingMessages.isEmpty()) {
                        for (ChatMessage msg : pendingMessages) {
                            // ActivityTask kind 18 delivers a single chat message; kind 17 below
                            // uses the same path for messages that arrive over the socket.
                            com.pelverex.ai.ActivityTask task = new com.pelverex.ai.ActivityTask(handler, 18, msg);
                            handler.activity.runOnUiThread(task);
                        }
                    }
                }
                break;
            }
            case 8: {
                CustomerServiceHandler handler = ((KefuChatService) ((adapter.TargetAdapter) target).target).registerCallback;
                if (handler != null) {
                    String errorMsg = "发送失败: " + (String) payload;
                    handler.onError(errorMsg);
                }
                break;
            }
            case 9: {
                String errorMsg = ((java.io.IOException) payload).getMessage();
                ((KefuAuthCallback) target).onError(errorMsg);
                break;
            }
            case 10: {
                KefuAuthCallback callback = (KefuAuthCallback) target;
                callback.onAuthSuccess((KefuAuthResponse) payload);
                break;
            }
            case 11: {
                Exception e = (Exception) payload;
                String errorMsg = "数据解析失败: " + e.getMessage();
                ((KefuAuthCallback) target).onError(errorMsg);
                break;
            }
            case 12: {
                ActionHandler handler = (ActionHandler) target;
                handler.onAuthSuccess((KefuAuthResponse) payload);
                break;
            }
            case 13: {
                java.io.IOException e = (java.io.IOException) payload;
                ((ActionHandler) target).onError(e.getMessage());
                break;
            }
            case 14: {
                String errorMsg = ((java.io.IOException) payload).getMessage();
                ((ResultCallback4) target).onError(errorMsg);
                break;
            }
            case 15: {
                ((ResultCallback4) target).onSuccess((String) payload);
                break;
            }
            case 16: {
                CustomerServiceHandler handler = ((SignalRWebSocketListener) target).connection.registerCallback;
                if (handler != null) {
                    String errorMsg = "连接失败: " + ((Throwable) payload).getMessage();
                    handler.onError(errorMsg);
                }
                break;
            }
            case 17: {
                CustomerServiceHandler handler = ((SignalRWebSocketListener) target).connection.registerCallback;
                if (handler != null) {
                    com.pelverex.ai.ActivityTask task = new com.pelverex.ai.ActivityTask(handler, 18, (ChatMessage) payload);
                    handler.activity.runOnUiThread(task);
                }
                break;
            }
            case 18: {
                String logLine = (String) payload;
                LiveStreamLogger logger = (LiveStreamLogger) target;
                logger.getClass();
                try {
                    File f = logger.logFile;
                    boolean shouldRecreate;
                    // Recreates the log file when it was never created or has been deleted from
                    // disk since.
                    if (f != null) {
                        File f2 = logger.logFile;
                        shouldRecreate = !f2.exists();
                    } else {
                        shouldRecreate = true;
                    }
                    if (shouldRecreate) {
                        logger.createLogFile();
                    }
                    File logFile = logger.logFile;
                    // createLogFile can fail and leave the field null or the file missing; in that
                    // case this line is skipped without writing anything.
                    if (logFile != null && logFile.exists()) {
                        // Opens in append mode, so each call adds logLine to the end of the file.
                        // A new writer is opened per line, so the line is on disk once this case
                        // ends.
                        Writer writer = new FileWriter(logger.logFile, true);
                        writer.append(logLine);
                        writer.flush();
                        writer.close();
                    }
                } catch (Exception e) {
                    Exception e2 = e;
                    Log.e("LiveStreamLogger", "写入日志文件失败: " + e2.getMessage());
                }
                break;
            }
            case 19: {
                ((ResultCallback5) target).onError((String) payload);
                break;
            }
            case 20: {
                ((ResultCallback5) target).onSuccess(payload);
                break;
            }
            case 21: {
                ((JsonCallback) target).onJsonReceived((JSONObject) payload);
                break;
            }
            case 22: {
                ResultCallback callback = (ResultCallback) target;
                String errorMsg = (String) payload;
                // Kinds 22 and 23 catch exceptions thrown by the callback, so an error in client
                // code is logged and does not escape run() onto the thread that posted it.
                try {
                    callback.onError2(errorMsg);
                } catch (Exception e) {
                    Exception e3 = e;
                    Log.e("MusicCreationApi", "callback error: " + e3.getMessage(), e3);
                }
                break;
            }
            case 23: {
                ResultCallback callback = (ResultCallback) target;
                Object result = payload;
                try {
                    callback.onSuccess(result);
                } catch (Exception e) {
                    Exception e4 = e;
                    Log.e("MusicCreationApi", "callback error: " + e4.getMessage(), e4);
                }
                break;
            }
            case 24: {
                ((SpeechResultCallback) target).onError2((String) payload);
                break;
            }
            case 25: {
                String errorMsg = (String) payload;
                ((ResultListener) target).onError2(errorMsg);
                break;
            }
            case 26: {
                MainActivity activity = (MainActivity) target;
                File modelDir = (File) payload;
                // MODEL_LOCK makes sure only one thread extracts or downloads into modelDir at a
                // time.
                synchronized (SpeechRecognitionService.MODEL_LOCK) {
                    // Copying the model out of the APK assets is tried first; when it works, the
                    // UI is told through holder task 19 and run() returns at once, skipping the
                    // retry check below.
                    if (SpeechRecognitionService.extractModelFromAssets(activity, modelDir)) {
                        Log.i("SpeechRecognitionService", "模型已从 APK 内置资源就绪，无需网络下载");
                        L4.ComponentHolder holder = SpeechRecognitionService.uiTarget;
                        if (holder != null) {
                            com.pelverex.ai.DispatchRunnable2 uiTask = new com.pelverex.ai.DispatchRunnable2(holder, 19);
                            ((MainActivity) holder.quaternary).runOnUiThread(uiTask);
                        }
                        return;
                    } else {
                        try {
                            // The network download is used only when asset extraction returned
                            // false.
                            SpeechRecognitionService.downloadModelFiles(modelDir);
                        } catch (Exception e) {
                            Exception e2 = e;
                            // Some exceptions have no message, so the class name is used instead
                            // so the UI text is never "null".
                            String errorMsg = e2.getMessage() != null ? e2.getMessage() : e2.getClass().getSimpleName();
                            Log.e("SpeechRecognitionService", "模型下载失败: " + errorMsg, e2);
                            L4.ComponentHolder holder = SpeechRecognitionService.uiTarget;
                            if (holder != null) {
                                String msg = "模型下载失败: " + errorMsg;
                                com.pelverex.ai.MultiTaskRunnable uiTask = new com.pelverex.ai.MultiTaskRunnable(holder, (TextView) holder.tertiary, msg, (ProgressBar) holder.primary, 11);
                                ((MainActivity) holder.quaternary).runOnUiThread(uiTask);
                            }
                        }
                    }
                }
                // The retry happens outside the lock. It applies only while a UI target is still
                // attached and the model is still not ready, so it covers a failed or incomplete
                // download.
                if (SpeechRecognitionService.uiTarget != null && !SpeechRecognitionService.isModelReady(activity)) {
                    try {
                        // Blocks this thread for 30 s before retrying, so kind 26 must never run
                        // on the main thread.
                        Thread.sleep(30000L);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and leaves without retrying, so an interrupt
                        // cancels the retry loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    // Checked again after the wait, because the UI target may have been detached
                    // during the sleep; without this check a retry would run with no UI to report
                    // to.
                    if (SpeechRecognitionService.uiTarget != null) {
                        SpeechRecognitionService.downloadModelFiles(activity);
                    }
                }
                break;
            }
            case 27: {
                ConnectionCallback callback = ((BluetoothScoManager) target).callback;
                // Kinds 27 and the default both depend on a callback field that may be unset; kind
                // 27 checks it for null first.
                if (callback != null) {
                    String errorMsg = "RFCOMM连接失败: " + ((java.io.IOException) payload).getMessage();
                    callback.onError(errorMsg);
                }
                break;
            }
            case 28: {
                ((BleDeviceCallback) target).onDataReceived("result", (HashMap) payload, null);
                break;
            }
            default: {
                ((DeviceSearchListener) target).manager.callback.onDeviceConnected((BleDevice) payload);
                break;
            }
        }
    }
}
