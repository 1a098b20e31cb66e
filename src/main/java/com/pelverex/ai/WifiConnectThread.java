/*
 * Bundles four separate deferred jobs in one Runnable. Each constructor fixes the action code and
 * fills the shared fields with its own meaning. Code 0 forwards a Wi-Fi connect request to
 * MainActivity, code 1 applies a refund result to the open order detail, code 2 sends a room
 * invitation response to another user, and code 3 opens a full-screen video preview dialog for a
 * file. Because target, attachment, text and extra hold different types per code, run casts them
 * by action, so the constructor used and the branch taken must match.
 */
package com.pelverex.ai;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.callbacks.DismissListener;
import app.audio.ui.DismissClickListener;
import app.audio.ui.FileFeedbackRunnable;
import app.audio.ui.FileFragment;
import app.audio.ui.PlaybackErrorListener;
import app.receiver.PlaybackController;

import com.baidu.mapapi.map.f_2;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.JsonCallback;
import com.google.android.exoplayer2.MediaItem;

import java.util.HashMap;

public final class WifiConnectThread implements Runnable {
    public final int action;
    public final boolean flag;
    public final String text;
    public final String extra;
    public final Object target;
    public final Object attachment;

    public WifiConnectThread(MainActivity mainActivity, String text, String extra, boolean flag, ChatCallback chatCallback) {
        this.action = 0;
        this.target = mainActivity;
        this.text = text;
        this.extra = extra;
        this.flag = flag;
        this.attachment = chatCallback;
    }

    /**
     * Code 1 uses text as the refund number, extra as the refund status and attachment as the
     * refund type; flag decides whether these are copied onto the order.
     */
    public WifiConnectThread(OrderResponseCallback orderResponseCallback, boolean flag, String text, String extra, String refundType) {
        this.action = 1;
        this.target = orderResponseCallback;
        this.flag = flag;
        this.text = text;
        this.extra = extra;
        this.attachment = refundType;
    }

    /**
     * Code 3 uses text as the video's URI string, hands extra to the save listener, and uses flag
     * to decide whether the delete button is shown.
     */
    public WifiConnectThread(FileFragment fileFragment, boolean flag, FileItem fileItem, String text, String extra) {
        this.action = 3;
        this.target = fileFragment;
        this.flag = flag;
        this.attachment = fileItem;
        this.text = text;
        this.extra = extra;
    }

    /**
     * Code 2 uses text as the room id and extra as the room type, which falls back to simultaneous
     * when null. target is the user who receives the response, and attachment is the callback for
     * the outcome.
     */
    public WifiConnectThread(String text, boolean flag, String extra, String targetUserId, JsonCallback callback) {
        this.action = 2;
        this.text = text;
        this.flag = flag;
        this.extra = extra;
        this.target = targetUserId;
        this.attachment = callback;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.invokeConnectToWifiWithCallback((MainActivity) this.target, this.text, this.extra, this.flag, (ChatCallback) this.attachment);
                return;
            case 1:
                OrderDetailActivity detailActivity = ((OrderResponseCallback) this.target).activity;
                // detailRequested is cleared on every call, whether or not the refund values are
                // applied.
                detailActivity.detailRequested = false;
                if (this.flag) {
                    Order order = detailActivity.order;
                    // Refund fields are copied only when flag is set and an order is loaded, but
                    // the refund button is refreshed in every case with the same flag.
                    if (order != null) {
                        order.setRefundNo(this.text);
                        detailActivity.order.setRefundStatus(this.extra);
                        detailActivity.order.setRefundType((String) this.attachment);
                    }
                }
                OrderDetailActivity.updateRefundButton(detailActivity, this.flag);
                return;
            case 2:
                String roomId = this.text;
                boolean accepted = this.flag;
                String targetUserId = (String) this.target;
                JsonCallback callback = (JsonCallback) this.attachment;
                try {
                    String deviceToken = App.getInstance().getDeviceToken();
                    // Without a device token, the responder id becomes user_unknown_ followed by
                    // the current millisecond time, so each such response gets a different id; the
                    // null token is still passed as the sender below.
                    String responderId = "user_" + (deviceToken != null ? deviceToken : "unknown_" + System.currentTimeMillis());
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("messageType", "room_invitation_response");
                    eventData.put("roomId", roomId);
                    eventData.put("accepted", accepted);
                    eventData.put("responderId", responderId);
                    String roomType;
                    if (this.extra != null) {
                        roomType = this.extra;
                    } else {
                        roomType = "simultaneous";
                    }
                    eventData.put("roomType", roomType);
                    eventData.put("timestamp", System.currentTimeMillis());
                    // The response goes out as a message with a text saying the invitation was
                    // accepted or declined, plus the event map. The boolean result chooses between
                    // onText and onPartialText on the callback.
                    boolean success = HexUtil.sendMessage(deviceToken, targetUserId, accepted ? "用户接受了您的房间邀请" : "用户拒绝了您的房间邀请", eventData);
                    if (success) {
                        callback.onText("邀请响应已发送给 ".concat(targetUserId));
                    } else {
                        callback.onPartialText("邀请响应发送失败");
                    }
                    Log.d("MessageManager", "发送邀请响应: " + (success ? "成功" : "失败") + ", 目标用户: " + targetUserId);
                    return;
                } catch (Exception e) {
                    callback.onPartialText(f_2.l(e, new StringBuilder("发送邀请响应异常: "), "MessageManager", "发送邀请响应失败：").append(e.getMessage()).toString());
                    return;
                }
            default:
                FileFragment fragment = (FileFragment) this.target;
                View dialogView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.dialog_video_preview, null);
                PlayerView playerView = (PlayerView) dialogView.findViewById(R.id.player_view);
                ImageView closeButton = (ImageView) dialogView.findViewById(R.id.preview_close_button);
                Button deleteButton = (Button) dialogView.findViewById(R.id.btn_delete);
                ImageView saveButton = (ImageView) dialogView.findViewById(R.id.btn_save);
                FileItem videoItem = (FileItem) this.attachment;
                // The delete and save buttons are configured only if the layout has them. When
                // flag is false, delete is hidden and gets no listener.
                if (deleteButton != null) {
                    boolean canDelete = this.flag;
                    deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
                    if (canDelete) {
                        deleteButton.setOnClickListener(new ActionClickListener3(19, fragment, videoItem, this.text));
                    }
                }
                if (saveButton != null) {
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setOnClickListener(new ActionClickListener2(fragment, videoItem, this.extra, this.text));
                }
                // A new player is built for each preview and stored on the fragment, so code
                // outside this method can reach it.
                fragment.previewPlayer = new PlaybackController(fragment.getContext());
                playerView.setPlayer(fragment.previewPlayer);
                fragment.previewPlayer.listeners.add(new PlaybackErrorListener(fragment));
                MediaItem item = MediaItem.fromUri(Uri.parse(this.text));
                fragment.previewPlayer.setMediaItem(item);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext()).setView(dialogView);
                builder.setCancelable(true);
                fragment.previewDialog = builder.create();
                // Window changes are made after create and before show, and only when the dialog
                // has a window.
                if (fragment.previewDialog.getWindow() != null) {
                    fragment.previewDialog.getWindow().setLayout(-1, -1);
                    fragment.previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    fragment.previewDialog.getWindow().requestFeature(1);
                }
                closeButton.setOnClickListener(new DismissClickListener(fragment, 1));
                fragment.previewDialog.setOnDismissListener(new DismissListener(fragment, playerView, 1));
                fragment.previewDialog.show();
                // The feedback task is queued on playerView, so it runs in a later pass of the UI
                // thread rather than inside this call.
                playerView.post(new FileFeedbackRunnable(fragment, this.text, 1));
                return;
        }
    }
}
