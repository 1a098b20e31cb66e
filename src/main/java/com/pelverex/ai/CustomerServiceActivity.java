/*
 * Runs a customer-service chat screen. On creation it reads product extras and the stored user
 * identity, builds the views and two HTTP clients, and queues a request for the agent list.
 * Incoming WebSocket frames are parsed into ChatMessage objects and handed to the UI thread, where
 * appendMessage adds them to the adapter's list. Outgoing text is appended locally, saved through
 * KefuHistoryStore under conversationKey(), then sent as JSON over the socket. Images and videos
 * are captured or picked into a cache file, previewed, then appended, saved and uploaded as
 * multipart. The send paths depend on shared state: userId, agent, connected and the pending-media
 * fields.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.collect.ImmutableList;
import com.pelverex.ai.model.ChatAttachment;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.CustomerServiceAgent;
import com.pelverex.ai.model.OrderNote;
import com.pelverex.ai.service.KefuHistoryStore;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import app.adapter.ChatAdapter2;
import androidx.core.content.ContextCompat;
import app.dispatch2.MultiCallback;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客服聊天界面 - WebSocket版本
 *
 * <p>启动参数（Intent extras）：
 * <ul>
 *   <li>{@code product_name}  商品名称</li>
 *   <li>{@code product_id}    商品编号（可选）</li>
 *   <li>{@code product_price} 商品价格文本（可选）</li>
 * </ul>
 */
public class CustomerServiceActivity extends androidx.appcompat.app.BaseActivity {

    public static final int MODE_DEFAULT = 0;

    private static final String TAG = "CustomerService";

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    /* ── HTTP Clients ─────────────────────────────────────────────────────── */
    public OkHttpClient httpClient;
    /** 上传专用 client，超时时间更长 */
    public OkHttpClient uploadClient;

    /* ── WebSocket ────────────────────────────────────────────────────────── */
    public WebSocket webSocket;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread; showStatus uses it to
     * schedule a delayed task.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /* ── 状态变量 ─────────────────────────────────────────────────────────── */
    public String userId;
    /**
     * Falls back to "用户" when the stored name is missing or empty, so sent messages always carry a
     * non-empty sender name.
     */
    public String userName;
    /**
     * Read from preferences in onCreate, with a second key as fallback, and appended to the
     * agent-list request query.
     */
    public String itsId;
    public CustomerServiceAgent agent;
    /**
     * Checked by sendTextMessage, which reconnects instead of sending while this is false;
     * onDestroy resets it to false.
     */
    public boolean connected = false;
    public boolean isSending = false;
    /**
     * Receives the wsId of every message this client sends, both text and media; being a set, a
     * repeated id is stored once.
     */
    public final HashSet<String> sentMessageIds = new HashSet<>();

    /* ── 商品信息 ─────────────────────────────────────────────────────────── */
    public String productName;
    public String productId;
    public String productPrice;

    /* ── 媒体缓存目录 ──────────────────────────────────────────────────────── */
    public File mediaCacheDir;
    /**
     * Target file for the camera; onActivityResult moves it into pendingFilePath on success and
     * deletes the file on any other result.
     */
    public String pendingMediaPath;  // 相机拍摄的目标文件路径
    /**
     * While non-null, sendPendingMessage sends this file instead of the input text.
     */
    public String pendingFilePath;   // 选好但未发送的媒体路径
    public String pendingMediaType;  // "image" / "video"
    /**
     * Action stored by requestPermissions while a permission request is open; it runs at most
     * once, from onRequestPermissionsResult.
     */
    public Runnable pendingPermissionAction;

    /* ── UI 引用 ──────────────────────────────────────────────────────────── */
    public RecyclerView messageList;
    public EditText inputField;
    public TextView statusText;
    public ImageView sendButton;
    public ChatAdapter2 messageAdapter;
    public View productCard;
    /**
     * appendMessage hides this hint whenever a new message arrives while it is visible.
     */
    public LinearLayout scrollHint;
    // 附件预览栏
    public LinearLayout attachmentPreview;
    public ImageView attachmentThumb;
    public TextView attachmentName;
    // 视频全屏
    public Dialog fullscreenDialog;

    /**
     * Only one player is kept at a time: playVideoFullscreen releases the current one before it
     * builds a new one.
     */
    public ExoPlayer player;

    /** 相对路径补全为服务器地址 */
    public static String resolveUrl(String path) {
        // Null or empty input gives an empty string and absolute http/https addresses are returned
        // unchanged. Any other value is concatenated directly onto the server base with no
        // separator added, so "/uploads/a.jpg" becomes the base followed by "/uploads/a.jpg"; a
        // relative path needs its own leading slash.
        if (path != null && !path.isEmpty()) {
            return !path.startsWith("http://") && !path.startsWith("https://")
                    ? "https://www.support.example:5000".concat(path) : path;
        }
        return "";
    }

    /** 追加一条系统提示消息 */
    public static void appendSystemMessage(CustomerServiceActivity activity, String content) {
        // Goes through appendMessage, which notifies the RecyclerView adapter, so this must be
        // called on the main thread.
        ChatMessage message = new ChatMessage();
        message.setContent(content);
        message.setType("System");
        message.setSenderRole("System");
        message.setPending(false);
        message.setStatus(1);
        activity.appendMessage(message);
    }

    /** 解析服务端返回的单条历史消息，失败返回 null */
    public static ChatMessage parseHistoryMessage(CustomerServiceActivity activity, JSONObject object) {
        ChatMessage message;
        try {
            String content = object.optString("content", "");
            String senderId = object.optString("senderId", "");
            String senderName = object.optString("senderName", "");
            String timestamp = object.optString("timestamp", "");
            // Decides the role: when userId is null no history item counts as self, so every
            // message is shown as the agent's.
            boolean isSelf = activity.userId != null && activity.userId.equals(senderId);
            message = new ChatMessage();
            message.setContent(content);
            message.setSentAt(timestamp);
            message.setSenderRole(isSelf ? "Customer" : "Agent");
            // Messages of your own always show the local userName, whatever the server sent. Agent
            // messages keep the server's name, or fall back to the agent's display name and then
            // to "客服".
            if (isSelf) {
                senderName = activity.userName;
            } else if (senderName.isEmpty()) {
                if (activity.agent != null) {
                    senderName = activity.agent.getDisplayName();
                } else {
                    senderName = "客服";
                }
            }
            message.setSenderName(senderName);
            message.setStatus(1);
            message.setPending(false);
            String type = object.optString("type", "");
            // An explicit type is checked case-insensitively and takes priority over the
            // extension. The content is turned into an absolute URL and stored both in the media
            // field and in content.
            if ("video".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type)) {
                String url = resolveUrl(content);
                if ("video".equalsIgnoreCase(type)) {
                    message.setType("Video");
                    message.setVideoUrl(url);
                } else {
                    message.setType("Image");
                    message.setImageUrl(url);
                }
                message.setContent(url);
            } else {
                // 未标明类型时按扩展名推断
                String lower = content != null ? content.toLowerCase() : null;
                // With no type given, the lower-cased suffix decides: "/f/x.PNG" becomes an Image
                // with a resolved URL, while "hello" stays Text and keeps its original content.
                if (lower != null && (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                        || lower.endsWith(".gif") || lower.endsWith(".webp") || lower.endsWith(".bmp"))) {
                    message.setType("Image");
                    String url = resolveUrl(content);
                    message.setImageUrl(url);
                    message.setContent(url);
                } else if (lower != null && (lower.endsWith(".mp4") || lower.endsWith(".mov")
                        || lower.endsWith(".m4v") || lower.endsWith(".webm"))) {
                    message.setType("Video");
                    String url = resolveUrl(content);
                    message.setVideoUrl(url);
                    message.setContent(url);
                } else {
                    message.setType("Text");
                }
            }
            // Category, order note and attachments are read for every history item whatever its
            // type; the two helpers return null when the key is absent.
            message.setCategory(object.optString("category", ""));
            message.setOrderNote(parseOrderNote(object));
            message.setAttachments(parseAttachments(object));
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析单条服务端历史失败: "), TAG);
            // Any exception while building the message gives null, so callers must skip null
            // results.
            message = null;
        }
        return message;
    }

    /** 处理 WebSocket 收到的消息 */
    public static void handleIncomingMessage(CustomerServiceActivity activity, String text) {
        // Only the first 200 characters go to the log, followed by "...", so long frames don't
        // flood logcat.
        Log.d(TAG, "收到消息: " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
        try {
            JSONObject object = new JSONObject(text);
            String type = object.optString("type", "");
            // Acknowledgement and system frames are dropped without display.
            if ("ack".equals(type) || "system".equals(type)) {
                return;
            }
            // A missing "content" falls back to the whole raw frame, and a missing "id" to a fresh
            // UUID, so each displayed message has a wsId.
            String content = object.optString("content", text);
            String sender = object.optString("sender", "");
            String senderId = object.optString("senderId", "");
            String senderName = object.optString("senderName", "");
            String msgId = object.optString("id", UUID.randomUUID().toString());
            String timestamp = object.optString("timestamp", "");
            // 忽略自己发出的消息回显
            if (activity.userId.equals(sender) || activity.userId.equals(senderId)) {
                // A frame whose sender or senderId equals userId is an echo of this client's own
                // send and is dropped, because that message was already appended locally.
                return;
            }
            // Anything other than "image" or "video" becomes Text with category, order note and
            // attachments. It is handed to ChatMessageDispatchRunnable with mode 1; media messages
            // use mode 0 and carry no category, note or attachments.
            if (!"image".equals(type) && !"video".equals(type)) {
                ChatMessage message = new ChatMessage();
                message.setContent(content);
                message.setType("Text");
                message.setSenderName(senderName);
                message.setSenderRole("Agent");
                message.setStatus(1);
                message.setPending(false);
                message.setWsId(msgId);
                message.setSentAt(timestamp);
                message.setCategory(object.optString("category", ""));
                message.setOrderNote(parseOrderNote(object));
                message.setAttachments(parseAttachments(object));
                activity.runOnUiThread(new ChatMessageDispatchRunnable(activity, msgId, message, 1));
            } else {
                String url = resolveUrl(content);
                ChatMessage message = new ChatMessage();
                message.setWsId(msgId);
                message.setSentAt(timestamp);
                if ("video".equals(type)) {
                    message.setType("Video");
                    message.setVideoUrl(url);
                } else {
                    message.setType("Image");
                    message.setImageUrl(url);
                }
                message.setContent(url);
                message.setSenderRole("Agent");
                message.setSenderName(senderName);
                message.setStatus(1);
                message.setPending(false);
                activity.runOnUiThread(new ChatMessageDispatchRunnable(activity, msgId, message, 0));
            }
        } catch (Exception e) {
            // 非 JSON 内容按纯文本显示
            ChatMessage message = new ChatMessage();
            // Any exception thrown in the try block lands here, not only a JSON parse error. The
            // raw frame is shown as agent text through ChatSendTask on the UI thread.
            message.setContent(text);
            message.setType("Text");
            message.setSenderRole("Agent");
            message.setStatus(1);
            message.setPending(false);
            activity.runOnUiThread(new ChatSendTask(activity, message, 1));
        }
    }

    /** 根据文件路径返回 MediaType */
    public static MediaType mediaTypeFor(String path) {
        // Null is treated as an empty path and the suffix is matched case-insensitively:
        // "clip.MOV" gives video/quicktime, and an unknown suffix gives application/octet-stream.
        // The suffixes don't overlap, so the order of checks doesn't change the result.
        if (path == null) path = "";
        path = path.toLowerCase();
        if (path.endsWith(".png"))  return MediaType.parse("image/png");
        if (path.endsWith(".gif"))  return MediaType.parse("image/gif");
        if (path.endsWith(".webp")) return MediaType.parse("image/webp");
        if (path.endsWith(".bmp"))  return MediaType.parse("image/bmp");
        // 视频类型
        if (path.endsWith(".mp4"))  return MediaType.parse("video/mp4");
        if (path.endsWith(".mov"))  return MediaType.parse("video/quicktime");
        if (path.endsWith(".m4v"))  return MediaType.parse("video/x-m4v");
        if (path.endsWith(".webm")) return MediaType.parse("video/webm");
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return MediaType.parse("image/jpeg");
        return MediaType.parse("application/octet-stream");
    }

    /** 消息去重键：内容|时间戳 */
    public static String messageKey(ChatMessage message) {
        // Nulls become empty strings, so content "hi" with no timestamp gives "hi|". Two messages
        // with the same text and the same timestamp share one key.
        return (message.getContent() == null ? "" : message.getContent()) + "|"
                + (message.getSentAt() != null ? message.getSentAt() : "");
    }

    /** 检查文件扩展名是否合法 */
    public static boolean isSupportedExtension(String ext, boolean isVideo) {
        // The extension has no dot and is compared lower-cased; the two allowed sets match the
        // suffixes that mediaTypeFor and parseHistoryMessage recognise.
        if (ext == null) return false;
        ext = ext.toLowerCase();
        if (isVideo) {
            return "mp4".equals(ext) || "mov".equals(ext) || "m4v".equals(ext) || "webm".equals(ext);
        } else {
            return "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext)
                    || "gif".equals(ext) || "webp".equals(ext) || "bmp".equals(ext);
        }
    }

    /** 解析附件列表，无附件时返回 null */
    public static ArrayList<ChatAttachment> parseAttachments(JSONObject object) {
        // Returns null when the array is absent and also when every item fails. A bad item is
        // logged and skipped while the others are kept; each url goes through resolveUrl.
        JSONArray array = object == null ? null : object.optJSONArray("attachments");
        if (array == null) {
            return null;
        }
        ArrayList<ChatAttachment> attachments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                ChatAttachment attachment = new ChatAttachment();
                attachment.setType(item.optString("type", ""));
                attachment.setUrl(resolveUrl(item.optString("url", "")));
                attachment.setName(item.optString("name", ""));
                attachment.setExt(item.optString("ext", ""));
                attachment.setManualUrl(item.optString("manual_url", ""));
                attachment.setKeyvalue(item.optString("keyvalue", ""));
                attachments.add(attachment);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析附件失败: "), TAG);
            }
        }
        return !attachments.isEmpty() ? attachments : null;
    }

    /** 解析订单备注，无备注时返回 null */
    public static OrderNote parseOrderNote(JSONObject object) {
        // Color entries that are empty strings are dropped. If "colors" is absent, setColors is
        // never called, so the note keeps whatever default OrderNote has.
        JSONObject noteObject = object == null ? null : object.optJSONObject("order_note");
        if (noteObject == null) {
            return null;
        }
        try {
            OrderNote note = new OrderNote();
            note.setType(noteObject.optString("type", ""));
            note.setRawQuestion(noteObject.optString("raw_question", ""));
            note.setNote(noteObject.optString("note", ""));
            JSONArray colorArray = noteObject.optJSONArray("colors");
            if (colorArray != null) {
                ArrayList<String> colors = new ArrayList<>();
                for (int i = 0; i < colorArray.length(); i++) {
                    String color = colorArray.optString(i, "");
                    if (!color.isEmpty()) {
                        colors.add(color);
                    }
                }
                note.setColors(colors);
            }
            return note;
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析订单备注失败: "), TAG);
            return null;
        }
    }

    /** 解析时间戳（先按 UTC ISO 格式，再按本地 "yyyy-MM-dd HH:mm:ss"），失败返回 0 */
    public static long parseTimestamp(String value) {
        // Input longer than 19 characters is cut to 19 first, so fractions and zone suffixes are
        // ignored. The UTC form with 'T' is tried first; if it throws, the space-separated form is
        // parsed in the device's default time zone. Null, empty or unparseable input returns 0.
        long time = 0L;
        if (value != null && !value.isEmpty()) {
            try {
                SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = isoFmt.parse(value.length() > 19 ? value.substring(0, 19) : value);
                if (date != null) {
                    return date.getTime();
                }
            } catch (Exception ignored) {}
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .parse(value.length() > 19 ? value.substring(0, 19) : value);
                if (date != null) {
                    time = date.getTime();
                }
            } catch (Exception ignored) {}
        }
        return time;
    }

    /** 显示状态栏文字，非“正在连接”状态 3 秒后处理 */
    public final void showStatus(String status) {
        // Does nothing when the status view is absent. Any status that contains "正在连接" stays on
        // screen; every other status schedules MediaPickerRunnable with code 4 after 3000 ms.
        if (statusText != null) {
            statusText.setText(status);
            statusText.setVisibility(View.VISIBLE);
            if (!"正在连接...".equals(status) && !status.contains("正在连接")) {
                mainHandler.postDelayed(new MediaPickerRunnable(this, 4), 3000L);
            }
        }
    }

    /** 显示附件预览栏 */
    public final void showPendingPreview() {
        // Needs both the preview bar and a pending file. Videos get a fixed icon instead of a
        // decoded frame; images are loaded from the file by Glide and center-cropped.
        if (attachmentPreview == null || pendingFilePath == null) return;
        File f = new File(pendingFilePath);
        if (attachmentName != null) attachmentName.setText(f.getName());
        if (attachmentThumb != null) {
            if ("video".equals(pendingMediaType)) {
                attachmentThumb.setImageResource(R.drawable.ic_video);  // 视频用图标，避免解码CPU开销
            } else {
                Glide.with(this).load(f).centerCrop().into(attachmentThumb);
            }
        }
        attachmentPreview.setVisibility(View.VISIBLE);
    }

    /* ══ 视频播放 ────────────────────────────────────────────────────────── */

    /**
     * 全屏弹窗播放视频
     * @param videoPathOrUrl 本地文件路径或远程 URL
     */
    public final void playVideoFullscreen(String videoPathOrUrl) {
        // An empty or null source is ignored. The old player is released first, so only one
        // ExoPlayer exists at a time.
        if (videoPathOrUrl == null || videoPathOrUrl.isEmpty()) return;
        releasePlayer();

        // 构建全屏弹窗布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_video_player, null);
        PlayerView videoPlayer = dialogView.findViewById(R.id.video_player);
        ImageView btnClose = dialogView.findViewById(R.id.btn_close_video);

        // 创建播放器并设置为 PlayerView
        player = new ExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(player);

        // 配置媒体源
        if (videoPathOrUrl.startsWith("http://") || videoPathOrUrl.startsWith("https://")) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(videoPathOrUrl)));
        } else {
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(videoPathOrUrl))));
        }

        // 准备并播放
        player.prepare();
        player.play();

        // 构建弹窗
        fullscreenDialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        fullscreenDialog.setContentView(dialogView);
        // Dismissal and the close button are handled by DialogDismissListener and
        // CustomerServiceClickListener, both bound to this activity.
        fullscreenDialog.setOnDismissListener(new DialogDismissListener(this, 1));
        fullscreenDialog.setCanceledOnTouchOutside(true);

        // 关闭按钮
        btnClose.setOnClickListener(new CustomerServiceClickListener(this, 0));

        fullscreenDialog.show();
    }

    /** 媒体上传：multipart/form-data 异步上传 */
    public final void uploadMedia(ChatMessage msg, File file) {
        // The part's MIME type comes from the file suffix through mediaTypeFor, and the file is
        // sent in a form field named "file". The call runs asynchronously on uploadClient, whose
        // 120 s read and write timeouts allow large videos, and MultiCallback receives the
        // response together with the message.
        try {
            RequestBody fileBody = RequestBody.create(file, mediaTypeFor(file.getAbsolutePath()));
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            Request req = new Request.Builder()
                    .url("https://www.support.example:5000/api/upload")
                    .post(body)
                    .build();
            uploadClient.newCall(req).enqueue(new MultiCallback(this, false, msg, 22));
        } catch (Exception e) {
            Log.e(TAG, "发起媒体上传失败: " + e.getMessage());
            // If building or enqueuing the request throws, the message goes to ChatSendTask with
            // mode 0 on the UI thread.
            runOnUiThread(new ChatSendTask(this, msg, 0));
        }
    }

    /** 追加消息到列表并滚动到末尾 */
    public final void appendMessage(ChatMessage message) {
        // Changes the adapter's own list and then notifies the single inserted index, so it must
        // run on the main thread. Afterwards it scrolls to the new last item.
        ArrayList<ChatMessage> messages = messageAdapter.messages;
        messages.add(message);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        messageList.scrollToPosition(messageAdapter.messages.size() - 1);
        if (scrollHint != null && scrollHint.getVisibility() == View.VISIBLE) {
            scrollHint.setVisibility(View.GONE);
        }
    }

    /** 生成商品咨询文本，无商品名称时返回 null */
    public final String buildProductContext() {
        // Returns null when there is no product name; onCreate uses that to hide the product card.
        // With name "A", no id and price "9.9" the result is "我正在咨询以下商品：\n商品名称：A\n商品价格：¥9.9".
        if (productName != null && !productName.isEmpty()) {
            StringBuilder builder = new StringBuilder("我正在咨询以下商品：\n商品名称：");
            builder.append(productName);
            builder.append("\n");
            if (productId != null && !productId.isEmpty()) {
                builder.append("商品编号：");
                builder.append(productId);
                builder.append("\n");
            }
            if (productPrice != null && !productPrice.isEmpty()) {
                builder.append("商品价格：¥");
                builder.append(productPrice);
            }
            return builder.toString();
        }
        return null;
    }

    /** 清除待发媒体状态 */
    public final void clearPendingMedia(boolean deleteFile) {
        // Pass true to discard a selection the user abandons; sendPendingMessage passes false
        // because the upload still reads the file. pendingMediaPath is left unchanged.
        if (deleteFile && pendingFilePath != null) {
            File f = new File(pendingFilePath);
            if (f.exists()) f.delete();
        }
        pendingFilePath = null;
        pendingMediaType = null;
        if (attachmentPreview != null) attachmentPreview.setVisibility(View.GONE);
    }

    /** 建立 WebSocket 连接 */
    public final void connectWebSocket() {
        // userId is put into the query string as is. The listener receives all socket events, and
        // the new socket replaces the reference stored in webSocket.
        String url = "wss://www.support.example:5001/ws?userId=" + userId;
        Log.d(TAG, "连接 WebSocket (WSS): " + url);
        Request request = new Request.Builder().url(url).build();
        webSocket = httpClient.newWebSocket(request, new CustomerServiceSocketListener(this));
    }

    /** 会话键：用户 ID 与客服 ID 按字典序拼接 */
    public final String conversationKey() {
        // Puts the lexicographically smaller id first, so both participants get the same key. For
        // uid "20" and agent "105", "20".compareTo("105") is positive because '2' > '1', giving
        // "105|20"; the order is by string, not by number.
        String uid = userId != null ? userId : "";
        String agentId = "";
        if (agent != null) {
            agentId = agent.getUserid();
        }
        return uid.compareTo(agentId) < 0 ? uid + "|" + agentId : agentId + "|" + uid;
    }

    /** 权限均已授予时直接执行，否则申请权限并在授权后执行 */
    public final void requestPermissions(Runnable action, String[] permissions) {
        // Collects only the permissions that are not yet granted. If none are missing the action
        // runs at once on the calling thread; otherwise it is stored and the request goes out with
        // code 2000, the code onRequestPermissionsResult checks. A second call before the result
        // replaces the stored action.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.run();
            return;
        }
        pendingPermissionAction = action;
        AppUtils.showPermissionRationale(this, missing.toArray(new String[0]), 2000, null);
    }

    /** 媒体缓存目录 */
    public final File getMediaCacheDir() {
        // Created lazily as "chat_media" under the app cache directory on first use; later calls
        // return the same File.
        if (mediaCacheDir == null) {
            mediaCacheDir = new File(getCacheDir(), "chat_media");
            if (!mediaCacheDir.exists()) mediaCacheDir.mkdirs();
        }
        return mediaCacheDir;
    }

    /** 系统相机/相册返回结果处理 */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK deletes the file prepared for the camera and clears
        // pendingMediaPath, whatever the request code.
        if (resultCode != RESULT_OK) {
            // 取消时删除预生成的空文件
            if (pendingMediaPath != null) {
                File f = new File(pendingMediaPath);
                if (f.exists()) f.delete();
            }
            pendingMediaPath = null;
            return;
        }
        // 1001 and 1002 are camera photo and video, whose file already exists at pendingMediaPath;
        // 1003 and 1004 are gallery picks, which must be copied from the returned URI.
        switch (requestCode) {
            case 1001: // 拍照完成
                if (pendingMediaPath != null) {
                    pendingFilePath = pendingMediaPath;
                    pendingMediaType = "image";
                    pendingMediaPath = null;
                    showPendingPreview();
                }
                break;
            case 1002: // 拍视频完成
                if (pendingMediaPath != null) {
                    pendingFilePath = pendingMediaPath;
                    pendingMediaType = "video";
                    pendingMediaPath = null;
                    showPendingPreview();
                }
                break;
            case 1003: // 相册选图
                if (data != null && data.getData() != null) {
                    copyMediaFromUri(data.getData(), false);
                }
                break;
            case 1004: // 相册选视频
                if (data != null && data.getData() != null) {
                    copyMediaFromUri(data.getData(), true);
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);

        // Product extras are read before buildProductContext runs further down, because that
        // method decides whether the product card is shown.
        Intent intent = getIntent();
        productName = intent.getStringExtra("product_name");
        productId = intent.getStringExtra("product_id");
        productPrice = intent.getStringExtra("product_price");

        // Used for the agent list and the WebSocket; media uploads use the slower uploadClient
        // below.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        // 上传专用 client：超时时间更长，支持视频文件传输（connectTimeout 30s，写/读超时 120s）
        uploadClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        // Identity is loaded before the agent request and before any socket use, because both the
        // request URL and the echo filter depend on it.
        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        userId = prefs.getString(AppConstants.userIdKey, null);
        // Falls back to the stored phone number, then to an empty string, so userId is never null
        // after onCreate.
        if (userId == null || userId.isEmpty()) userId = prefs.getString(AppConstants.userPhoneKey, "");
        userName = prefs.getString(AppConstants.userNameKey, "");
        if (userName == null || userName.isEmpty()) userName = "用户";
        itsId = prefs.getString(AppConstants.savedElementIdKey, null);
        // Falls back to a second preference key and then to an empty string.
        if (itsId == null || itsId.isEmpty()) itsId = prefs.getString("itsid", "");

        Log.d(TAG, "用户信息: userId=" + userId + " userName=" + userName + " itsid=" + itsId);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        if (btnBack != null) btnBack.setOnClickListener(new CustomerServiceClickListener(this, 1));

        messageList    = findViewById(R.id.message_list);
        inputField     = findViewById(R.id.input_field);
        sendButton     = findViewById(R.id.send_button);
        scrollHint     = findViewById(R.id.scroll_hint);
        statusText = findViewById(R.id.status_text);

        // 附件预览
        attachmentPreview = findViewById(R.id.attachment_preview);
        attachmentThumb   = findViewById(R.id.attachment_thumb);
        attachmentName    = findViewById(R.id.attachment_name);

        ImageView btnAgentInfo = findViewById(R.id.btn_agent_info);
        if (btnAgentInfo != null) {
            btnAgentInfo.setOnClickListener(new CustomerServiceClickListener(this, 2));
        }

        // 底部加号按钮
        ImageView btnPlus = findViewById(R.id.btn_plus);
        if (btnPlus != null) {
            btnPlus.setVisibility(View.VISIBLE);
            btnPlus.setOnClickListener(new CustomerServiceClickListener(this, 3));
        }

        // 通讯录按钮：隐藏
        View btnContacts = findViewById(R.id.btn_contacts);
        if (btnContacts != null) btnContacts.setVisibility(View.GONE);

        // 商品卡片
        productCard = findViewById(R.id.product_card);
        if (productCard != null) {
            String productContext = buildProductContext();
            if (productContext != null) {
                TextView tvProductTitle    = productCard.findViewById(R.id.product_card_title);
                TextView tvProductSubtitle = productCard.findViewById(R.id.product_card_subtitle);
                View tvProductChat         = productCard.findViewById(R.id.product_card_chat);
                View tvProductBuy          = productCard.findViewById(R.id.product_card_buy);

                // The subtitle joins id and price with " · ": id "7" and price "9" give "编号 7 ·
                // ¥9", and the subtitle is hidden when both are empty.
                tvProductTitle.setText(productName);
                StringBuilder sub = new StringBuilder();
                if (productId != null && !productId.isEmpty()) sub.append("编号 ").append(productId);
                if (productPrice != null && !productPrice.isEmpty()) {
                    if (sub.length() > 0) sub.append(" · ");
                    sub.append("¥").append(productPrice);
                }
                tvProductSubtitle.setText(sub.toString());
                tvProductSubtitle.setVisibility(sub.length() > 0 ? View.VISIBLE : View.GONE);

                tvProductChat.setOnClickListener(new CustomerServiceClickListener(this, 5));

                tvProductBuy.setOnClickListener(new CustomerServiceClickListener(this, 6));

                productCard.setVisibility(View.VISIBLE);
            } else {
                productCard.setVisibility(View.GONE);
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacks items from the bottom, so a short conversation sits next to the input field as in
        // a chat.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new ChatAdapter2();
        // CustomerServiceCallback serves two roles, told apart by its code: 0 is the adapter
        // listener and 1 handles the agent-list response below.
        messageAdapter.listener = new CustomerServiceCallback(this, 0);
        messageList.setAdapter(messageAdapter);
        messageList.setOnTouchListener(new WebViewTouchListener(this, 1));

        // The send button and the keyboard's editor action go through separate handler objects
        // bound to this activity.
        sendButton.setOnClickListener(new CustomerServiceClickListener(this, 4));
        inputField.setOnEditorActionListener(new EditorActionHandler(this, 0));

        // The connecting text contains "正在连接", so showStatus keeps it on screen instead of
        // scheduling its delayed task.
        showStatus("正在连接...");

        String apiUrl = "https://www.support.example/jy/go/we.aspx?ituid=116&itwid=11601&itcid=11623&itsid=" + (itsId != null ? itsId : "");
        Log.d(TAG, "获取客服列表: " + apiUrl);

        Request request = new Request.Builder()
                .url(apiUrl).get().header("User-Agent", "Mozilla/5.0").build();

        // The agent list is fetched asynchronously; until its callback runs, agent is null and
        // sendTextMessage refuses to send.
        httpClient.newCall(request).enqueue(new CustomerServiceCallback(this, 1));
    }

    @Override
    public final void onDestroy() {
        // ── 关闭全屏播放弹窗 ─────────────────────────────────────────────────
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
            fullscreenDialog.dismiss();
        }
        // The dialog is dismissed before the player is released, so its view no longer shows a
        // player that is being freed.
        releasePlayer();
        // ─────────────────────────────────────────────────────────────────────
        if (webSocket != null) {
            // Close code 1000 is the WebSocket normal-closure code; the reference is then cleared
            // so sendOverWebSocket returns early.
            webSocket.close(1000, "用户离开");
            webSocket = null;
        }
        connected = false;
        // ── 删除媒体消息的本地缓存文件 ───────────────────────────────────────
        for (ChatMessage m : (java.util.List<ChatMessage>) messageAdapter.messages) {
            // Deletes the local files of image and video messages whose status is not 2 and that
            // have a local path; messages with status 2 keep their files.
            if ((m.isImage() || m.isVideo())
                    && m.getStatus() != 2
                    && m.getLocalImagePath() != null) {
                File f = new File(m.getLocalImagePath());
                if (f.exists()) f.delete();
            }
        }
        // ─────────────────────────────────────────────────────────────────────
        super.onDestroy();
    }

    /* ══ 权限回调 ─────────────────────────────────────────────────────────── */

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2000) {
            // An empty grantResults array, as happens when a request is interrupted, counts as
            // denied.
            boolean allGranted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }
            }
            if (allGranted && pendingPermissionAction != null) {
                // The stored action is cleared before it runs, so it runs only once even if it
                // triggers another request.
                Runnable action = pendingPermissionAction;
                pendingPermissionAction = null;
                action.run();
            } else if (!allGranted) {
                Toast.makeText(this, "未获得所需权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 将 URI 指向的媒体文件复制到缓存目录，并展示在附件预览栏
     * @param uri     目标 URI
     * @param isVideo true=视频, false=图片
     */
    public final void copyMediaFromUri(Uri uri, boolean isVideo) {
        try {
            // The extension is checked before any bytes are copied, so an unsupported type leaves
            // nothing in the cache.
            String ext = resolveFileExtension(uri, isVideo);
            if (!isSupportedExtension(ext, isVideo)) {
                Toast.makeText(this, "不支持的文件格式", Toast.LENGTH_SHORT).show();
                return;
            }
            // 复制到缓存目录，防止 URI 失效
            File dir = getMediaCacheDir();
            // The name joins the current milliseconds with the first 8 characters of a UUID, so
            // two picks in the same millisecond still get different files.
            File dest = new File(dir, "chat_" + System.currentTimeMillis()
                    + "_" + UUID.randomUUID().toString().substring(0, 8) + "." + ext);
            // The output stream is opened only after the null check, so a URI that can't be read
            // leaves no empty file behind.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    Toast.makeText(this, "无法读取所选文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(dest)) {
                    // Copies in 8 KB chunks until read returns -1.
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                }
            }
            // 文件大小检查（最大 50 MB）
            if (dest.length() > 50 * 1024 * 1024L) {
                // The limit is 50 × 1024 × 1024 = 52,428,800 bytes and is checked after copying; a
                // larger file is deleted and nothing becomes pending.
                dest.delete();
                Toast.makeText(this, "文件过大（超过 50MB）", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a fully copied file within the size limit becomes the pending attachment.
            pendingFilePath = dest.getAbsolutePath();
            pendingMediaType = isVideo ? "video" : "image";
            showPendingPreview();
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("读取相册媒体失败: "), TAG);
            Toast.makeText(this, "读取媒体失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 发送待发媒体，没有待发媒体时发送输入框文本 */
    public final void sendPendingMessage() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden for both the media path and the text path.
        if (imm != null) imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        if (pendingFilePath != null) {
            File file = new File(pendingFilePath);
            // A pending file that has vanished is cleared and removed from the preview instead of
            // being sent.
            if (!file.exists()) {
                Toast.makeText(this, "文件不存在，请重新选择", Toast.LENGTH_SHORT).show();
                clearPendingMedia(true);
                return;
            }
            ChatMessage msg;
            int uidInt = 0;
            // A non-numeric userId gives 0 rather than an error.
            try { uidInt = Integer.parseInt(userId); } catch (Exception ignored) {}
            if ("video".equals(pendingMediaType)) {
                msg = ChatMessage.createVideo(uidInt, pendingFilePath, userName);
            } else {
                msg = ChatMessage.createImage(uidInt, pendingFilePath, userName);
            }
            String msgId = UUID.randomUUID().toString();
            msg.setWsId(msgId);
            // The UTC "yyyy-MM-dd'T'HH:mm:ss" form matches the first pattern that parseTimestamp
            // tries.
            SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            msg.setSentAt(isoFmt.format(new Date()));
            // Media starts with status 0 and pending true, unlike text, which goes straight to
            // status 1; the upload callback receives this message object.
            msg.setStatus(0);
            msg.setPending(true);
            sentMessageIds.add(msgId);
            // The order matters: append and save first, then clear the preview without deleting
            // the file, because uploadMedia still reads it.
            appendMessage(msg);
            // 持久化
            KefuHistoryStore.saveMessage(this, conversationKey(), msg);
            clearPendingMedia(false);
            // 上传到服务器
            this.uploadMedia(msg, file);
        } else {
            String text = com.baidu.mapapi.map.f_2.i(inputField);
            // Empty input does nothing. The field is cleared before sending, and sendTextMessage
            // puts the text back when the socket is down.
            if (TextUtils.isEmpty(text)) return;
            inputField.setText("");
            sendTextMessage(text);
        }
    }

    /** 释放 PlayerView 播放器资源 */
    public final void releasePlayer() {
        // Safe to call more than once: the field is set to null after release, so a second call
        // does nothing.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** 从 URI 获取文件扩展名 */
    public final String resolveFileExtension(Uri uri, boolean isVideo) {
        // The MIME type is checked first by substring: "image/jpeg" gives "jpg" and
        // "video/quicktime" gives "mov".
        String mime = getContentResolver().getType(uri);
        if (mime != null) {
            mime = mime.toLowerCase();
            if (mime.contains("jpeg") || mime.contains("jpg")) return "jpg";
            if (mime.contains("png"))  return "png";
            if (mime.contains("gif"))  return "gif";
            if (mime.contains("webp")) return "webp";
            if (mime.contains("bmp"))  return "bmp";
            if (mime.contains("mp4"))  return "mp4";
            if (mime.contains("quicktime")) return "mov";
            if (mime.contains("x-m4v"))     return "m4v";
            if (mime.contains("webm"))      return "webm";
        }
        // 尝试从文件显示名推断
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // Next comes the suffix of the display name, with its case kept: "IMG.HEIC" gives
            // "HEIC", which isSupportedExtension then rejects. A name without a dot, or ending in
            // one, falls through.
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && dot < name.length() - 1) {
                    return name.substring(dot + 1);
                }
            }
        } catch (Exception ignored) {}
        // When neither source gives an extension, the requested kind decides the default.
        return isVideo ? "mp4" : "jpg";
    }

    /** 发送文本消息；未连接时触发重连 */
    public final void sendTextMessage(String text) {
        // The checks run in order: empty text, then connection, then agent. A message rejected by
        // any of them is neither appended nor saved.
        if (text == null || text.isEmpty()) {
            return;
        }
        // While disconnected the text goes back into the input field and a reconnect starts; the
        // message is not queued, so the user has to send it again.
        if (!connected) {
            Toast.makeText(this, "连接已断开，正在重连...", Toast.LENGTH_SHORT).show();
            inputField.setText(text);
            connectWebSocket();
            return;
        }
        if (agent == null) {
            Toast.makeText(this, "暂无客服信息", Toast.LENGTH_SHORT).show();
            return;
        }
        String msgId = UUID.randomUUID().toString();
        ChatMessage msg = new ChatMessage();
        msg.setContent(text);
        msg.setType("Text");
        msg.setSenderRole("Customer");
        msg.setSenderName(userName);
        // Text is marked as delivered right away, with status 1 and not pending.
        msg.setStatus(1);
        msg.setPending(false);
        msg.setWsId(msgId);
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        msg.setSentAt(isoFmt.format(new Date()));
        sentMessageIds.add(msgId);
        appendMessage(msg);
        // Saved under the same conversation key as media, then sent; a send that fails later
        // doesn't remove it from the list or the store.
        KefuHistoryStore.saveMessage(this, conversationKey(), msg);
        sendOverWebSocket(msg);
    }

    /** 通过 WebSocket 发送聊天消息 */
    public final void sendOverWebSocket(ChatMessage msg) {
        // Without a socket the message is dropped silently, although it was already appended and
        // saved.
        if (webSocket == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("type", "chat");
            object.put("id", msg.getWsId());
            object.put("content", msg.getContent());
            object.put("senderId", userId);
            object.put("senderName", userName);
            // Both receiverId and targetAgentId carry the agent id; agent must be non-null here,
            // which sendTextMessage checks before calling.
            object.put("receiverId", agent.getUserid());
            object.put("targetAgentId", agent.getUserid());
            object.put("targetAgentName", agent.getDisplayName());
            object.put("timestamp", msg.getSentAt());
            String json = object.toString();
            Log.d(TAG, "发送消息: " + json);
            // The JSON carries the same id as the local wsId, so an echo of this frame can be
            // matched to its message.
            webSocket.send(json);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建消息JSON失败: "), TAG);
        }
    }
}
