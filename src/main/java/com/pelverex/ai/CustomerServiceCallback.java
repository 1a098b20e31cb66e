/*
 * Serves CustomerServiceActivity in two roles. As the chat list's listener, it opens images,
 * attachments and videos, and it resends failed messages. As an OkHttp callback, it parses one of
 * three server replies, chosen by mode: 1 is the agent list, 2 is the set of online users, and
 * anything else is the message history. Results that touch views are posted through runOnUiThread
 * as PlaybackListener or TaskRunnable2 tasks. The chosen agent, however, is written straight
 * to the activity's agent field. The online-status reply only has an effect after the agent-list
 * reply has set that field.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelverex.ai.model.ChatAttachment;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.CustomerServiceAgent;
import com.pelverex.ai.view.LongPressView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import app.adapter.ChatMessageListener;
import com.pelverex.ai.LogHelper;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomerServiceCallback implements ChatMessageListener, Callback {
    public final CustomerServiceActivity activity;

    /**
     * Picks which reply onFailure and onResponse handle: 1 for the agent list, 2 for online users,
     * any other value for message history; the chat-list methods ignore it.
     */
    public final int mode;

    public CustomerServiceCallback(CustomerServiceActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    // 实现 ChatMessageListener 接口的 onMessageSelected 方法
    @Override
    public void onMessageSelected(ChatMessage message) {
        CustomerServiceActivity activity = this.activity;
        String remoteUrl = message.getImageUrl();
        String localPath = message.getLocalImagePath();
        // A preview opens only if there is a non-empty remote URL or a local path that passes the
        // TextHelpers.u check; otherwise the tap does nothing.
        if ((remoteUrl != null && !remoteUrl.isEmpty()) || (localPath != null && androidx.recyclerview.widget.TextHelpers.u(localPath))) {
            // A full-screen dialog holds one view that fills it, and tapping that view closes the
            // dialog through DialogDismissListener3.
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LongPressView imageView = new LongPressView(activity);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new DialogDismissListener3(dialog, 1));
            // The remote URL is used over the local file when both exist, and only the remote load
            // shows a placeholder while loading.
            if (remoteUrl != null && !remoteUrl.isEmpty()) {
                Glide.with(activity).load(remoteUrl).placeholder(R.drawable.bg_e_mianmask).into(imageView);
            } else {
                Glide.with(activity).load(new java.io.File(localPath)).into(imageView);
            }
            dialog.setContentView(imageView);
            dialog.show();
        }
    }

    // 实现 ChatMessageListener 接口的 onMessageResend 方法
    @Override
    public void onMessageResend(ChatMessage message) {
        CustomerServiceActivity activity = this.activity;
        // Text messages go straight back over the socket and are marked sent (status 1) as soon as
        // sendOverSocket returns; images and videos must be uploaded again from their local file.
        if (!message.isImage() && !message.isVideo()) {
            message.setStatus(0);
            message.setPending(true);
            activity.messageAdapter.updateSendStatus(message, 0);
            activity.sendOverWebSocket(message);
            message.setStatus(1);
            message.setPending(false);
            activity.messageAdapter.updateSendStatus(message, 1);
        } else {
            String localPath = message.getLocalImagePath();
            File file = localPath != null ? new File(localPath) : null;
            // The upload starts only while the original file still exists; status stays at 0
            // (sending) here, so finishing it is left to uploadMedia.
            if (file != null && file.exists()) {
                message.setStatus(0);
                message.setPending(true);
                activity.messageAdapter.updateSendStatus(message, 0);
                activity.uploadMedia(message, file);
            } else {
                // 原文件已丢失，无法重发
                Toast.makeText(activity, "原文件已丢失，无法重发", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 实现 ChatMessageListener 接口的 onAttachmentOpened 方法
    @Override
    public void onAttachmentOpened(ChatAttachment attachment) {
        CustomerServiceActivity activity = this.activity;
        // A null type becomes empty, so the case-insensitive comparisons below fall through to the
        // generic branch instead of throwing.
        String type = attachment.getType() == null ? "" : attachment.getType();
        String url = attachment.extractUrl();
        if ("video".equalsIgnoreCase(type)) {
            if (url != null && !url.isEmpty()) {
                activity.playVideoFullscreen(url);
            } else {
                Toast.makeText(activity, "视频附件为空", Toast.LENGTH_SHORT).show();
            }
        } else if ("image".equalsIgnoreCase(type)) {
            if (url != null && !url.isEmpty()) {
                if (!url.isEmpty()) {
                    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    LongPressView imageView = new LongPressView(activity);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setOnClickListener(new DialogDismissListener3(dialog, 2));
                    Glide.with(activity).load(url).placeholder(R.drawable.bg_e_mianmask).into(imageView);
                    dialog.setContentView(imageView);
                    dialog.show();
                }
            } else {
                Toast.makeText(activity, "图片附件为空", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Manuals and documents first try ManualDetailActivity, and the return keeps the URL
            // fallback from opening as well; if starting it throws, the error is logged and the
            // code falls through to the plain URL.
            if (attachment.hasManualUrl() || ChatAttachment.TYPE_DOC.equals(attachment.getType())) {
                try {
                    Intent intent = new Intent(activity, ManualDetailActivity.class);
                    intent.putExtra("extra_manual_url", attachment.getManualUrl());
                    intent.putExtra("extra_keyvalue", attachment.getKeyvalue());
                    intent.putExtra("extra_title", attachment.getName());
                    activity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("打开说明书失败: "), "CustomerService");
                }
            }
            if (url != null && !url.isEmpty()) {
                try {
                    // ACTION_VIEW hands the URL to any app that can show it; if no app can, the
                    // thrown exception is caught and logged instead of crashing.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("打开附件失败: "), "CustomerService");
                }
            } else {
                Toast.makeText(activity, "附件暂无可用内容", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 实现 ChatMessageListener 接口的 onMessageDeleted 方法
    @Override
    public void onMessageDeleted(ChatMessage message) {
        // 播放视频
        String url = message.getVideoUrl();
        // This handler plays the message's video: the remote URL is used first, the local path
        // replaces it when it is null or empty, and if both are missing playVideoFullscreen gets
        // whatever getVideoUrl returned.
        if ((url == null || url.isEmpty()) && message.getLocalImagePath() != null) {
            url = message.getLocalImagePath();
        }
        this.activity.playVideoFullscreen(url);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only the agent-list failure (mode 1) reaches the UI, via PlaybackListener code 0;
        // history and online-status failures are only logged.
        switch (this.mode) {
            default:
                com.baidu.mapapi.map.f_2.s(e, new StringBuilder("获取服务端历史失败: "), "CustomerService");
                return;
            case 1:
                Log.e("CustomerService", "获取客服列表失败: " + e.getMessage());
                PlaybackListener task = new PlaybackListener(this, 0);
                activity.runOnUiThread(task);
                return;
            case 2:
                com.baidu.mapapi.map.f_2.s(e, new StringBuilder("获取在线状态失败: "), "CustomerService");
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        CustomerServiceActivity customerServiceActivity = this.activity;
        String str;
        switch (this.mode) {
            default:
                // A missing body becomes an empty string, which the JSONObject constructor
                // rejects, so the code ends in the catch below.
                if (response.body() != null) {
                    str = response.body().string();
                } else {
                    str = "";
                }

                try {
                    JSONArray array = new JSONObject(str).optJSONArray("messages");
                    ArrayList<ChatMessage> messageList = new ArrayList<>();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject message = array.getJSONObject(i);
                            // Entries for which parseServerMessage returns null are dropped, so
                            // the list can be shorter than the array.
                            ChatMessage chatMessage = CustomerServiceActivity.parseHistoryMessage(customerServiceActivity, message);
                            if (chatMessage != null) {
                                messageList.add(chatMessage);
                            }
                        }
                    }
                    Log.d("CustomerService", "服务端历史消息数: " + messageList.size());

                    ArrayList<ChatMessage> list = new ArrayList<>(messageList);
                    // A copy of the parsed list is handed to the UI thread through TaskRunnable2
                    // with code 28.
                    customerServiceActivity.runOnUiThread(new TaskRunnable2(this, 28, list));
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析服务端历史失败: "), "CustomerService");
                }
                return;
            case 1:
                String body = "";
                if (response.body() != null) {
                    body = response.body().string();
                }
                // Logs at most the first 200 characters so that a large reply doesn't flood the
                // log.
                LogHelper.logWithPrefix(new StringBuilder("客服列表响应前200字符: "), body.length() > 200 ? body.substring(0, 200) : body, "CustomerService");
                try {
                    if (!body.isEmpty()) {
                        body = body.trim();
                        // A body that doesn't start with a bracket is cut to the span from the
                        // first '{' to the last '}', e.g. xx{"code":0}yy becomes {"code":0}; if
                        // there is no such span the body is left unchanged. A body starting with
                        // '[' also passes through unchanged but is still parsed as an object
                        // below.
                        if (body.startsWith("[") || body.startsWith("{")) {
                            // 正常JSON，直接使用
                        } else {
                            // 可能包含BOM或额外字符，尝试提取JSON部分
                            int jsonStart = body.indexOf('{');
                            int jsonEnd = body.lastIndexOf('}');
                            if (jsonStart >= 0 && jsonEnd > jsonStart) {
                                body = body.substring(jsonStart, jsonEnd + 1);
                            }
                        }
                    }
                    JSONObject json = new JSONObject(body);
                    String code = json.optString("code", "");
                    // optString turns a numeric code into text, so both 0 and "0" pass; any other
                    // code, including a missing one, posts UI task 1.
                    if (!"0".equals(code) && !"200".equals(code)) {
                        activity.runOnUiThread(new PlaybackListener(this, 1));
                        return;
                    }
                    JSONArray array = json.optJSONArray("value");
                    ArrayList<CustomerServiceAgent> agents = new ArrayList<>();
                    if (array != null) {
                        for (int arrayIndex = 0; arrayIndex < array.length(); arrayIndex++) {
                            agents.add(CustomerServiceAgent.fromJson(array.getJSONObject(arrayIndex)));
                        }
                    }
                    Log.d("CustomerService", "获取到 " + agents.size() + " 个客服");
                    // An empty list posts UI task 2 and leaves the activity's agent unchanged.
                    if (agents.isEmpty()) {
                        activity.runOnUiThread(new PlaybackListener(this, 2));
                        return;
                    }
                    // The first agent in server order becomes the active one; it is set here on
                    // the callback thread, before the UI task receives the full list.
                    customerServiceActivity.agent = agents.get(0);
                    Log.d("CustomerService", "选择客服: " + customerServiceActivity.agent.getDisplayName() + " (id=" + customerServiceActivity.agent.getUserid() + ")");

                    activity.runOnUiThread(new PlaybackListener(this, agents));
                } catch (Exception e) {
                    // JSON解析失败
                    Log.e("CustomerService", "解析客服列表失败: " + e.getMessage());
                    // Any parse or cast error, including a body that isn't a JSON object, posts UI
                    // task 4.
                    PlaybackListener task = new PlaybackListener(this, 4);
                    activity.runOnUiThread(task);
                }
                return;
            case 2:
                // 解析在线用户列表
                if (response.body() != null) {
                    str = response.body().string();
                } else {
                    str = "";
                }
                try {
                    JSONArray array = new JSONObject(str).optJSONArray("users");
                    // Duplicate user IDs collapse in the set, and a missing users array gives an
                    // empty set.
                    HashSet<String> onlineUserSet = new HashSet<>();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            onlineUserSet.add(array.getString(i));
                        }
                    }

                    Log.d("CustomerService", "在线用户: " + onlineUserSet);

                    // 更新客服的在线状态
                    if (customerServiceActivity.agent != null) {
                        boolean onlineBefore = customerServiceActivity.agent.isOnline();
                        customerServiceActivity.agent.updateOnlineStatus(onlineUserSet);
                        // The change is logged only when the online status actually flips.
                        if (onlineBefore != customerServiceActivity.agent.isOnline()) {
                            Log.d("CustomerService", "客服在线状态更新: " + customerServiceActivity.agent.isOnline());
                        }
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析在线状态失败: "), "CustomerService");
                }
        }
    }
}
