/*
 * Runs one small task chosen by action. target is an activity, or a callback or holder that the
 * activity is read from, and its type differs by case. Cases 0 and 20 load data and post the
 * result back with runOnUiThread. Other cases reset UI after failed connections or payments, or
 * send requests such as order cancellation, refund cancellation and the customer-service socket.
 * target is cast without checks, so each action must be paired with the matching object type.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.ui.FileFragment;
import app.dispatch2.MultiCallback;
import L4.ComponentHolder;
import app.ble.ScanCallbackAdapter;
import com.pelverex.ai.RefundQueryHolder;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AppLogBuffer;
import com.pelverex.ai.service.DialogueTranslationForegroundService;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.SignalRWebSocketListener;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

// Runs one of many small posted tasks, selected by action, against the given target.
public final class DispatchRunnable2 implements Runnable {

    public final int action;

    /**
     * Cast to a different type in each case, so a mismatch with action throws ClassCastException
     * when run.
     */
    public final Object target;

    public DispatchRunnable2(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Stays null unless a load succeeds, and that null is what the loading cases post back on
        // failure.
        Object result = null;
        switch (this.action) {
            case 0: {
                Activity activity = (AddFriendActivity) this.target;
                try {
                    App instance = App.getInstance();
                    String itsid;
                    if (instance == null) {
                        itsid = null;
                    } else {
                        itsid = instance.getItsid();
                    }
                    // Friend requests load only when an App exists with a non-empty itsid; a
                    // missing id or any exception leaves result null.
                    if (itsid != null && !itsid.isEmpty()) {
                        result = HexUtil.loadFriendRequests(itsid);
                    }
                } catch (Exception e) {
                    Log.e("AddFriendActivity", "加载好友申请失败", e);
                }
                // Posted after the try, so TaskRunnable2 action 4 runs on the UI thread
                // even when the load threw.
                activity.runOnUiThread(new TaskRunnable2(activity, 4, result));
                return;
            }
            case 1:
                ((FileFragment) this.target).refresh();
                return;
            case 2: {
                // The scan adapter's owner is the blood pressure screen, which switches to the
                // found-device state with its progress ring at 0.18.
                ScanCallbackAdapter adapter = (ScanCallbackAdapter) this.target;
                BloodPressureActivity activity = (BloodPressureActivity) adapter.target;
                activity.setStatus("已发现血压计，正在准备连接...");
                activity.stateLabel.setText("发现设备");
                activity.gaugeView.setProgress(0.18F);
                return;
            }
            case 3:
                // Cases 3 and 18 both call showDisconnectedDialog and differ only in the activity
                // and the device label.
                AppUtils.showDisconnectedDialog((BucketActivity) ((BluetoothEventListener) this.target).target, "茶水桶");
                return;
            case 4: {
                // Cases 4 and 5 are identical: a long network-failure toast, then resetPayState on
                // the checkout screen.
                CheckoutActivity activity = ((CheckoutCallback) this.target).activity;
                Toast.makeText(activity, "网络连接失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                activity.resetSubmitState();
                return;
            }
            case 5: {
                CheckoutActivity activity = ((CheckoutCallback) this.target).activity;
                Toast.makeText(activity, "网络连接失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                activity.resetSubmitState();
                return;
            }
            case 6:
                ((CombinedResultCallback) this.target).activity.isTitleGenerating = false;
                return;
            case 7: {
                CombinedResultActivity activity = ((CombinedResultCallback) this.target).activity;
                // 8 is View.GONE, so the loading view is hidden before the mind map web view is
                // redrawn.
                activity.progressBar.setVisibility(View.GONE);
                activity.renderMindmapWebView();
                return;
            }
            case 8: {
                // After a regeneration, the map is redrawn, the generating flag is cleared, and
                // the regenerate button is re-enabled with its normal label.
                CombinedResultActivity activity = ((CombinedResultCallback) this.target).activity;
                activity.renderMindmapWebView();
                Toast.makeText(activity, "思维导图已更新", Toast.LENGTH_SHORT).show();
                activity.useWebViewMindmap = false;
                activity.copyAllButton.setEnabled(true);
                activity.copyAllButton.setText("重新生成");
                return;
            }
            case 9:
                ((CombinedResultActivity) ((app.core.TaskHolder) this.target).target).statusText
                        .setText("2.2提交转写任务开始");
                return;
            case 10: {
                // Cases 10 and 13 undo a failed headset-info request. the connecting flag is
                // cleared first, then the loading dialog is dismissed.
                ConnectDeviceActivity activity = (ConnectDeviceActivity) ((MultiCallback) this.target).secondary;
                activity.reconnecting = false;
                activity.dismissLoadingDialog();
                Toast.makeText(activity, "获取耳机信息失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            case 11: {
                // Cases 11, 12 and 14 report a handshake timeout with a long toast; 11 and 12 also
                // reset the connecting state, while 14 only shows the toast.
                ConnectDeviceActivity activity = (ConnectDeviceActivity) ((sytafen.retrofit2.MultiCallbackHolder) this.target).c;
                activity.reconnecting = false;
                activity.dismissLoadingDialog();
                Toast.makeText(activity, "带屏耳机握手失败：带屏耳机握手超时（未收到 clientid 或 mac）", Toast.LENGTH_LONG).show();
                return;
            }
            case 12: {
                DeviceActivity activity = (DeviceActivity) ((sytafen.retrofit2.MultiCallbackHolder) this.target).c;
                activity.connecting = false;
                activity.dismissWaitingDialog();
                Toast.makeText(activity, "带屏耳机握手失败：带屏耳机握手超时（未收到 clientid 或 mac）", Toast.LENGTH_LONG).show();
                return;
            }
            case 13: {
                DeviceActivity activity = (DeviceActivity) ((MultiCallback) this.target).secondary;
                activity.connecting = false;
                activity.dismissWaitingDialog();
                Toast.makeText(activity, "获取耳机信息失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            case 14: {
                sytafen.retrofit2.MultiCallbackHolder holder = (sytafen.retrofit2.MultiCallbackHolder) this.target;
                Toast.makeText((DeviceSelectActivity) holder.c, "带屏耳机握手失败：带屏耳机握手超时（未收到 clientid 或 mac）", Toast.LENGTH_LONG).show();
                return;
            }
            case 15:
                ((DialogueTranslationActivity) this.target).drainSpeechQueue();
                return;
            case 16: {
                NetworkStateCallback networkCallback = (NetworkStateCallback) this.target;
                // The foreground translation service starts only on tab 0 (recognition) and when it
                // is not already running, using the activity's current languages.
                if (((DialogueTranslationActivity) networkCallback.target).currentTab == 0 && !DialogueTranslationForegroundService.running) {
                    DialogueTranslationActivity activity = (DialogueTranslationActivity) networkCallback.target;
                    DialogueTranslationForegroundService.start(activity, activity.sourceLanguage, activity.targetLanguage);
                }
                return;
            }
            case 17: {
                DialogueTranslationActivity activity = (DialogueTranslationActivity) ((MultiCallback) this.target).secondary;
                // A finished playback clears speaking and drops the head of pendingQueue. Input is
                // unmuted only when the queue is empty, and drainSpeechQueue then runs as in case
                // 15.
                activity.speaking = false;
                activity.pendingQueue.poll();
                if (activity.pendingQueue.isEmpty()) {
                    activity.setInputMuted(false);
                }
                activity.drainSpeechQueue();
                return;
            }
            case 18:
                AppUtils.showDisconnectedDialog((EyeMassagerActivity) ((BluetoothEventListener) this.target).target, "护眼仪");
                return;
            case 19:
                MainActivity.dispatchDismissModelDownloadDialog((MainActivity) ((ComponentHolder) this.target).quaternary);
                return;
            case 20: {
                Activity activity = (MomentActivity) this.target;
                App instance = App.getInstance();
                String itsid;
                if (instance == null) {
                    // Here a missing App gives an empty id rather than null; both fail the check
                    // below.
                    itsid = "";
                } else {
                    itsid = instance.getItsid();
                }
                Object error;
                // result and error never both hold a value. With an id, a null friend list gives
                // error text and a null result, and a list gives that list with a null error.
                // Without an id, only error is set.
                if (itsid != null && !itsid.isEmpty()) {
                    ArrayList friends = HexUtil.loadFriends(itsid);
                    if (friends == null) {
                        result = "加载好友失败，请检查网络";
                    }
                    error = result;
                    result = friends;
                } else {
                    error = "用户标识获取失败，请重新登录";
                }
                activity.runOnUiThread(new DispatchRunnable(8, activity, result, error));
                return;
            }
            case 21: {
                OrderDetailActivity activity = (OrderDetailActivity) this.target;
                String itsid = App.getInstance().getItsid();
                // TextUtils.isEmpty treats a null id and an empty id the same.
                if (TextUtils.isEmpty(itsid)) {
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    // The encoded id goes into the URL, and that same encoded form is masked in
                    // the log line.
                    String encodedItsid = OrderDetailActivity.urlEncode(itsid);
                    String url = AppConstants.phoneGoUrl + "mbid=11677&itsid=" + encodedItsid;
                    // JSONObject.quote wraps and escapes the order code, so the hand-built body
                    // stays valid JSON.
                    String body = "{\"MCode\":" + JSONObject.quote(activity.orderId) + "}";
                    Log.d("OrderDetail", "取消订单: " + url.replace(encodedItsid, "***") + " " + body);
                    Request request = new Request.Builder().url(url)
                            .post(RequestBody.create(body, MediaType.parse("application/json"))).build();
                    // The reply goes to OrderResponseCallback with action 3, on the activity's own
                    // client.
                    activity.client.newCall(request).enqueue(new OrderResponseCallback(activity, 3));
                }
                return;
            }
            case 22: {
                OrderDetailActivity activity = ((OrderResponseCallback) this.target).activity;
                // Clears the in-flight flag and shows the refund button again from the stored
                // refund record.
                activity.detailRequested = false;
                OrderDetailActivity.updateRefundButton(activity, OrderDetailActivity.hasRefundRecord(activity));
                return;
            }
            case 23: {
                View loadingView = ((QuickCustomerServiceActivity) this.target).statusText;
                // The null check lets this run even when the loading view was never assigned.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                return;
            }
            case 24: {
                QuickCustomerServiceActivity activity = ((CustomerServiceHandler) this.target).activity;
                // The socket opens only with a non-empty JWT token, sent as the access_token
                // parameter and masked in the log. The WebSocket is stored on chatService, with a
                // listener bound to that service.
                activity.statusText.setText("已连接，正在建立会话...");
                KefuChatService chatService = activity.chatService;
                String jwtToken = chatService.token;
                AppLogBuffer logBuffer = chatService.logger;
                if (jwtToken != null && !jwtToken.isEmpty()) {
                    String url = "wss://service.example/kefu/chathub?access_token=" + chatService.token;
                    logBuffer.info("KefuChatService", "连接SignalR: wss://service.example/kefu/chathub?access_token=***");
                    Request request = new Request.Builder().url(url).build();
                    SignalRWebSocketListener listener = new SignalRWebSocketListener(chatService);
                    chatService.webSocket = chatService.httpClient.newWebSocket(request, listener);
                } else {
                    logBuffer.error("KefuChatService", "JWT Token为空，无法连接WebSocket");
                }
                return;
            }
            case 25: {
                RecorderDeviceManager manager = (RecorderDeviceManager) this.target;
                // Two commands are sent in this order, each with no payload.
                manager.sendCommand((byte) 14, null);
                manager.sendCommand((byte) 18, null);
                return;
            }
            case 26:
                Toast.makeText(((RecorderCallback) this.target).activity, "文件删除失败", Toast.LENGTH_SHORT).show();
                return;
            case 27: {
                RecorderActivity activity = ((RecorderCallback) this.target).activity;
                activity.clearDownloadState();
                Toast.makeText(activity, "文件已下载，但转换为 MP3 失败，请重新下载", Toast.LENGTH_LONG).show();
                return;
            }
            case 28: {
                RefundDetailActivity activity = (RefundDetailActivity) this.target;
                String itsid = App.getInstance().getItsid();
                if (itsid != null && !itsid.isEmpty()) {
                    // The itsid is placed in the URL as is, and the log masks that same string.
                    String url = AppConstants.phoneGoUrl + "mbid=11673&itsid=" + itsid;
                    JSONObject object = new JSONObject();
                    try {
                        object.put("refund_no", activity.refundNo);
                        // If building the body throws, the case returns with no request and no
                        // toast.
                        object.put("refund_status", "0");
                    } catch (Exception e) {
                        return;
                    }
                    Log.d("RefundDetail", "取消请求: " + url.replace(itsid, "***") + ", body=" + object);
                    AppUtils.startTask(url, object.toString(), new RefundCancelCallback(activity));
                } else {
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                // Default for any action outside 0 to 28: target is a TextView, restored to its
                // submit label and enabled again.
                TextView button = (TextView) this.target;
                button.setText("提交");
                button.setEnabled(true);
                return;
            }
        }
    }
}
