/*
 * Gathers static helpers used across screens: subtitle and speaker-label text, small HTTP and JSON
 * cleanup, ISO timestamp parsing with relative-time labels, JPEG compression of picked images,
 * Bluetooth scan preflight and connection-state checks, permission and network prompts, and a set
 * of dialog builders. Most prompts go through showConfirmDialog, which returns null instead of
 * showing on a finishing or destroyed Activity. Two static fields are shared process-wide:
 * networkDialog keeps the offline prompt from stacking, and networkCallback keeps the
 * default-network callback registered at most once. Image compression runs readImageSize,
 * rotateBitmapByExif and scaleBitmapDown in that order and recycles every intermediate bitmap.
 */
package com.pelverex.ai.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.icu.text.BreakIterator;
import android.icu.util.ULocale;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelverex.ai.ActionClickListener3;
import com.pelverex.ai.BluetoothStateTask;
import com.pelverex.ai.ConnectDeviceRunnable;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.HealthDetectorActionRunnable;
import com.pelverex.ai.NetworkStateCallback;
import com.pelverex.ai.R;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.TestPersonStore;
import com.pelverex.ai.service.UiDispatchTask;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.BaseActivity;
import androidx.appcompat.app.AppCompatActivity;
import app.dispatch2.DispatchRunnable;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import paying.PermissionChecker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 零散但广泛共用的静态工具方法。
 */
public abstract class AppUtils {

    /** 当前显示中的“网络未连接”弹窗，用于去重。 */
    public static AlertDialog networkDialog;

    /** 已注册的默认网络回调；注册失败时置回 null。 */
    public static NetworkStateCallback networkCallback;

    /**
     * Fixed tag vocabulary exposed as a public array; isInterestTag walks exactly 15 slots, so
     * adding or removing a tag means changing that loop bound as well.
     */
    public static final String[] interestTags = {
            "旅行", "美食", "音乐", "运动", "摄影",
            "阅读", "电影", "游戏", "健身", "宠物",
            "职场", "科技", "时尚", "户外", "咖啡书吧"
    };

    // ─── 字幕 / 文本 ──────────────────────────────────────

    /** 拼出 "[mm:ss] 说话人N: 文本"；文本为空时返回空串。 */
    public static String formatSubtitleLine(long timeMs, String speaker, String text) {
        // Building the speaker line first lets empty text return early, so a subtitle with no text
        // yields "" rather than a bare timestamp.
        String line = formatSpeakerText(speaker, text);
        if (line.isEmpty()) {
            return "";
        }
        // Integer division drops the milliseconds and negative times clamp to zero. Minutes are
        // never folded into hours: 125300 ms gives 125 s, minutes 2, remainder 5, stamp "02:05",
        // while 3725000 ms gives "62:05", so the minute field just widens past two digits.
        long seconds = timeMs / 1000L;
        if (seconds < 0L) {
            seconds = 0L;
        }
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        String stamp = (minutes < 10L ? "0" : "") + minutes + ":" + (remainder < 10L ? "0" : "") + remainder;
        return "[" + stamp + "] " + line;
    }

    /** 说话人是 1~99 的纯数字时加上 "说话人N: " 前缀，否则原样返回文本。 */
    public static String formatSpeakerText(String speaker, String text) {
        // Empty text wins over any speaker, so a label is never returned on its own.
        if (text == null || text.isEmpty()) {
            return "";
        }
        String label = "";
        if (speaker != null) {
            String trimmed = speaker.trim();
            if (!trimmed.isEmpty()) {
                // The explicit digit scan rejects forms Integer.parseInt would accept, such as
                // "+3", so only plain unsigned digit runs can become labels.
                boolean digitsOnly = true;
                for (int i = 0; i < trimmed.length(); i++) {
                    char ch = trimmed.charAt(i);
                    if (ch < '0' || ch > '9') {
                        digitsOnly = false;
                        break;
                    }
                }
                if (digitsOnly) {
                    // A digit run too long for an int throws NumberFormatException, which is
                    // swallowed and leaves the text unlabeled. "07" parses to 7 and is labeled 7;
                    // 0 and anything above 99 also stay unlabeled.
                    try {
                        int number = Integer.parseInt(trimmed);
                        if (number >= 1 && number <= 99) {
                            // The label is a fixed escaped prefix followed by the parsed number,
                            // so leading zeros never appear in it.
                            label = "\u8bf4\u8bdd\u4eba" + number;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        if (label.isEmpty()) {
            return text;
        }
        return label + ": " + text;
    }

    /**
     * 由文件大小估算等待时长（90 秒起，每 MB 加 3 秒，最多 15 分钟），再按每 1.5 秒一次折算成次数。
     */
    public static int computePollCount(long fileSize) {
        // Integer division drops partial megabytes before 3 s per MB is added. Example: a 10 MB
        // file gives 10 × 3000 + 90000 = 120000 ms, and dividing by the 1500 ms interval gives 80
        // polls. A zero or negative size uses the 90000 ms base and gives 60 polls; the 900000 ms
        // cap allows at most 600.
        long attempts = (fileSize > 0L ? Math.min(fileSize / 1048576L * 3000L + 90000L, 900000L) : 90000L) / 1500L;
        if (attempts < 1L) {
            return 1;
        }
        return (int) Math.min(attempts, Integer.MAX_VALUE);
    }

    /** 文本里出现汉字就按中文分词，否则按英文。 */
    public static BreakIterator getWordBreakIterator(String text) {
        // One Han character anywhere picks the Chinese instance. An empty string finds none and
        // gets the English one. Each char is tested on its own, and the whole text is scanned only
        // when it holds no Han character.
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
                return BreakIterator.getWordInstance(ULocale.CHINESE);
            }
        }
        return BreakIterator.getWordInstance(ULocale.ENGLISH);
    }

    /** 只保留字母和数字。 */
    public static String stripNonAlphanumeric(String value) {
        // Character.isLetterOrDigit accepts letters and digits from any script, so "A-1 汉" becomes
        // "A1汉" rather than ASCII only; null yields "".
        if (value == null) return "";
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Null passes through as null, which showClassicBluetoothGuide checks for. Any other value is
     * trimmed, and one specific truncated model string, matched ignoring case, is rewritten to its
     * completed spelling.
     */
    public static String normalizeDeviceModel(String deviceModel) {
        if (deviceModel == null) {
            return null;
        }
        String trimmed = deviceModel.trim();
        return "A11Ultimat".equalsIgnoreCase(trimmed) ? "A11Ultimate" : trimmed;
    }

    /** 头像地址规范化：data URI 原样返回，http 升级为 https，相对路径补全为完整地址。 */
    public static String normalizeAvatarUrl(String raw) {
        if (raw == null) {
            return "";
        }
        // Backticks are removed anywhere in the string, and "0" is treated the same as an empty
        // value.
        String value = raw.trim().replace("`", "");
        if (value.isEmpty() || "0".equals(value)) {
            return "";
        }
        if (value.startsWith("data:image")) {
            return value;
        }
        if (value.startsWith("http://")) {
            return "https://" + value.substring(7);
        }
        if (value.startsWith("https://")) {
            return value;
        }
        // One leading slash is stripped before joining to the fixed base, so "/a.jpg" and "a.jpg"
        // give the same result; a second leading slash would be kept.
        return "https://www.service.example/jy/wxuserImg/116/" + (value.startsWith("/") ? value.substring(1) : value);
    }

    // ─── 系统设置跳转 ──────────────────────────────────────

    public static void openBluetoothSettings(Activity activity) {
        // Going through startSettingsActivity means that if this settings screen cannot be opened,
        // the app details page is tried instead of an exception reaching the caller.
        startSettingsActivity(activity, new Intent("android.settings.BLUETOOTH_SETTINGS"));
    }

    /** 蓝牙未开启跳蓝牙设置，其它情况跳本应用详情页。 */
    public static void openSettingsFor(Activity activity, BleScanStatus status) {
        // Every status other than BLUETOOTH_OFF, including PERMISSION_MISSING and OK, opens this
        // app's details page. A null activity is ignored on both paths.
        if (status == BleScanStatus.BLUETOOTH_OFF) {
            openBluetoothSettings(activity);
        } else if (activity != null) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            startSettingsActivity(activity, intent);
        }
    }

    /** 打开设置页；失败时回退到应用详情页。 */
    public static void startSettingsActivity(Activity activity, Intent intent) {
        if (activity != null) {
            // The flag is added to the caller's own Intent object, so the passed intent is changed
            // as a side effect.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                // The first failure is passed to TextHelpers.m with a message builder and the tag, and
                // then the app details page is tried as a second attempt.
                androidx.recyclerview.widget.TextHelpers.m(e,
                        new StringBuilder("\u8df3\u8bbe\u7f6e\u9875\u5931\u8d25\uff0c\u56de\u9000\u5230\u5e94\u7528\u8be6\u60c5: "),
                        "ScanPreflight");
                try {
                    Intent fallback = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    fallback.setData(Uri.parse("package:" + activity.getPackageName()));
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(fallback);
                } catch (Exception e1) {
                    // A second failure is reported the same way and swallowed, so this method
                    // never lets an exception from starting an activity escape.
                    androidx.recyclerview.widget.TextHelpers.m(e1, new StringBuilder("\u56de\u9000\u4e5f\u5931\u8d25: "),
                            "ScanPreflight");
                }
            }
        }
    }

    // ─── 网络请求 ──────────────────────────────────────

    /** 以当前用户的机器人身份发起与目标用户的会话。 */
    public static void startConversation(Activity activity, String targetUserId, String peerName) {
        // A null activity or an empty target id makes this a silent no-op: no callback is created
        // and nothing is reported.
        if (activity != null && !TextUtils.isEmpty(targetUserId)) {
            DispatchingCallback callback = new DispatchingCallback(activity, false, peerName, 11);
            try {
                JSONObject body = new JSONObject();
                body.put("target_external_user_id", targetUserId == null ? "" : targetUserId);
                // The robot path segment is the stored token encoded with
                // RobotApi.encodeUrlSegment. The reply goes to a ResponseHandler that wraps the
                // DispatchingCallback built above.
                RobotApi.sendRequest("https://www.service.example:5001/api/v1/yueyue/robots/"
                                + RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(activity))
                                + "/conversations", "POST", body.toString(), new ResponseHandler(callback, 2));
            } catch (Exception e) {
                // Exceptions while building the JSON or the request are delivered to that same
                // callback as an error message, so callers see success and failure through one
                // channel.
                RobotApi.postError(callback, "\u6784\u5efa\u8bf7\u6c42\u5931\u8d25: " + e.getMessage());
            }
        }
    }

    /** 字段缺失、为 JSON null 或字符串 "null" 时都返回空串。 */
    public static String optStringOrEmpty(JSONObject object, String key) {
        // isNull is true both for an absent key and for an explicit JSON null. The later check
        // also turns a literal string "null" in any case into "", so {"a":"NULL"} and {} both
        // yield "".
        if (object.isNull(key)) {
            return "";
        }
        String value = object.optString(key, "");
        if (value != null && !"null".equalsIgnoreCase(value)) {
            return value;
        }
        return "";
    }

    /** 在后台线程跑一次 POST JSON 请求，结果交给回调。 */
    public static void startTask(String url, String json, JsonCallback callback) {
        // This method returns nothing; the outcome reaches the caller only through callback.
        new PostJsonTask(url, json, callback).execute();
    }

    /** 从响应文本中截取第一个 '{' 到最后一个 '}' 之间的内容。 */
    public static String extractJson(String text) {
        if (text != null && !text.isEmpty()) {
            try {
                // Cuts from the first '{' to the last '}', so "ok {"x":1} end" gives {"x":1}. Text
                // missing either brace yields null.
                int start = text.indexOf('{');
                if (start == -1) {
                    return null;
                }
                int end = text.lastIndexOf('}');
                if (end == -1) {
                    return null;
                }
                // If the last '}' comes before the first '{', as in "}x{", substring(2, 1) throws,
                // and the catch below turns that into null.
                return text.substring(start, end + 1);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u63d0\u53d6 JSON \u5931\u8d25: "), "HttpConnect");
                return null;
            }
        }
        return null;
    }

    /** 去掉 BOM，并把缺值的 ":," / ":}" 补成 null。 */
    public static String sanitizeJsonNulls(String json) {
        if (json == null) {
            return "";
        }
        // The BOM is removed only when it is the first character after trimming. The replacements
        // are plain text: {"a":,"b":} becomes {"a":null,"b":null}, which org.json can then parse.
        // Null input returns "".
        String trimmed = json.trim();
        return (!trimmed.isEmpty() && trimmed.charAt(0) == '\ufeff' ? trimmed.substring(1) : trimmed)
                .replace(":,", ":null,")
                .replace(":}", ":null}");
    }

    /** 同步 GET；2xx 时返回响应中的 JSON 部分（找不到则返回全文），其它情况返回 null。 */
    public static String httpGet(String url) {
        // Blocking call. The 10 s connect and 15 s read timeouts bound the wait, and on Android it
        // has to run off the main thread.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Only 2xx codes read the body; any other status returns null without reading the
            // error stream.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line before the
                    // JSON slice is taken; text with no braces is returned whole.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String json = extractJson(builder.toString());
                    return json != null ? json : builder.toString();
                }
            }
            return null;
        } catch (IOException e) {
            Log.e("HttpConnect", "Network Error: " + e.getMessage());
            return null;
        } finally {
            // The connection is released on every path, including the successful return from
            // inside the try-with-resources.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Case-sensitive substring checks against fixed in-progress and try-later phrases. The short
     * phrase "处理中" already matches every longer text that contains it. Null is never busy.
     */
    public static boolean isBusyMessage(String message) {
        if (message == null) return false;
        String text = message.trim();
        return text.contains("任务正在进行中")
                || text.contains("任务还在进行中")
                || text.contains("任务正在执行")
                || text.contains("任务执行中")
                || text.contains("任务处理中")
                || text.contains("处理中")
                || text.contains("请稍后重试")
                || text.contains("请稍后查询")
                || text.contains("稍后再试")
                || text.contains("稍后获取")
                || text.contains("未完成");
    }

    /**
     * Error code 10035 counts as busy with either an ASCII colon or a full-width one; otherwise
     * the busy phrases decide.
     */
    public static boolean isErrorBusy(String message) {
        if (message == null) return false;
        String text = message.trim();
        return text.contains("错误码: 10035")
                || text.contains("错误码：10035")
                || isBusyMessage(text);
    }

    // ─── 日期 ──────────────────────────────────────

    public static Date parseIsoDate(String isoTime) {
        // Blank input returns null before any format is built.
        if (TextUtils.isEmpty(isoTime)) return null;
        String value = isoTime.trim();
        try {
            SimpleDateFormat format;
            Date parsed;
            // The regex admits a trailing "Z" or a signed offset with or without a colon. "Z" is
            // rewritten to "+00:00" and "+0800" to "+08:00" for the XXX pattern. A fractional
            // seconds part before the zone does not fit the pattern, and the method then returns
            // null.
            if (value.endsWith("Z") || value.matches(".*[+-]\\d{2}:?\\d{2}$")) {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsed = format.parse(value.endsWith("Z") ? value.replace("Z", "+00:00") : value.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2"));
            } else {
                // Values without a zone are read as UTC. Cutting to 19 characters keeps
                // "yyyy-MM-dd HH:mm:ss" and drops fractions, and a space separator becomes 'T', so
                // both separator forms parse.
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String normalized = value.length() > 19 ? value.substring(0, 19) : value;
                parsed = format.parse(normalized.replace(' ', 'T'));
            }
            return parsed;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String formatRelativeTime(String isoTime) {
        Date date = parseIsoDate(isoTime);
        // An unparseable timestamp is shown as given, and null becomes "".
        if (date == null) return isoTime == null ? "" : isoTime;

        long diff = System.currentTimeMillis() - date.getTime();
        // Future times clamp to zero, so clock skew shows the just-now label rather than a
        // negative count.
        if (diff < 0) diff = 0;

        long minute = 60_000L;
        long minutes = diff / minute;

        // Thresholds work on whole minutes. 59 minutes shows minutes, 90 minutes gives 90 / 60 = 1
        // hour, and the hour label runs up to 23; from 1440 minutes on, the calendar checks below
        // take over.
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes / 60 < 24) {
            return minutes / 60 + "小时前";
        }

        Calendar target = Calendar.getInstance();
        target.setTime(date);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        // Calendar dates are compared in the default time zone, and this check is reached only
        // once the gap is at least 24 hours. A time 20 hours ago that falls on yesterday's date
        // still shows hours.
        if (target.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                target.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }

        Calendar now = Calendar.getInstance();

        String pattern;
        // Within the current year only month and day are shown, otherwise the full date, formatted
        // with the device's default locale and zone.
        if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    // ─── 通用 UI ──────────────────────────────────────

    /** dp → px（Activity 版）。 */
    public static int dpToPx(Activity context, float dp) {
        // Rounds rather than truncates: at density 2.75, 0.5 dp is 1.375 and becomes 1 px. A call
        // like dpToPx(activity, 48) matches both overloads with neither more specific, so Activity
        // callers pass a float.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** dp → px（Context 版，供非 Activity 场景使用）。 */
    public static int dpToPx(Context context, int dp) {
        // Picked when the first argument is a plain Context, as in styleDialogWindow; the int dp
        // value converts exactly before the density multiply.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** 列表项之间的细分隔线。 */
    public static View createDivider(Activity context) {
        View divider = new View(context);
        // The height floor of 1 px keeps the line visible on low-density screens, where 0.5 dp at
        // density 0.75 rounds to 0.
        divider.setBackgroundColor(context.getColor(R.color.divider_color));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dpToPx(context, 0.5f))));
        return divider;
    }

    /** 弹窗窗口样式：透明背景、背景变暗、居中，宽度取屏宽 85%（可再限最大 dp），不小于 240dp。 */
    public static void styleDialogWindow(Dialog dialog, int maxWidthDp) {
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        Context context = dialog.getContext();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.45f);
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams attrs = window.getAttributes();
        // Width is 85% of the screen, capped by maxWidthDp only when it is positive, then raised
        // to at least 240 dp, so the floor wins over the cap. At 1080 px and density 3 that is 918
        // px; a 300 dp cap gives 900 and the 720 px floor leaves 900, while a 200 dp cap gives
        // 600, raised to 720.
        int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
        int targetWidth = screenWidth;
        if (maxWidthDp > 0) {
            targetWidth = Math.min(targetWidth, dpToPx(context, maxWidthDp));
        }
        attrs.width = Math.max(targetWidth, dpToPx(context, 240));
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attrs);
        // DispatchRunnable receives the final width, 20 and the window. It is posted to the decor
        // view's queue, so it runs later on the UI thread rather than inside this call.
        window.getDecorView().post(new DispatchRunnable(attrs.width, 20, window));
    }

    /** 筛选弹窗：设置背景色并给五个样式 RadioButton 配上选中/未选中的文字色与图标。 */
    public static void applyDialogTheme(AppCompatActivity context) {
        // Looks the container up by id first and falls back to the parent of another known view.
        // If neither resolves, the screen is left untouched.
        View decor = context.findViewById(R.id.navigation);
        if (decor == null) {
            View anchor = context.findViewById(R.id.tab_group);
            if (anchor != null) {
                ViewParent parent = anchor.getParent();
                decor = parent instanceof View ? (View) parent : null;
            }
        }
        if (decor == null) return;

        decor.setBackgroundColor(context.getColor(R.color.dialog_theme_bg));

        // Each call styles one radio button by id with its normal and checked icons. The last pair
        // reuses one icon, so only the tint tells its states apart. Buttons missing from the
        // layout are skipped inside styleRadioButton.
        styleRadioButton(context, decor, R.id.tab1, R.drawable.ic_tab1, R.drawable.ic_tab1_checked);
        styleRadioButton(context, decor, R.id.tab2, R.drawable.ic_tab2, R.drawable.ic_tab2_checked);
        styleRadioButton(context, decor, R.id.tab3, R.drawable.ic_tab3, R.drawable.ic_tab3_checked);
        styleRadioButton(context, decor, R.id.tab5, R.drawable.ic_tab5, R.drawable.ic_tab5_checked);
        styleRadioButton(context, decor, R.id.tab4, R.drawable.ic_tab4, R.drawable.ic_tab4);
    }

    public static void styleRadioButton(AppCompatActivity context, View root,
                                        int radioId, int normalIcon, int checkedIcon) {
        // root.findViewById returns null when the id is absent, and the method then returns
        // without styling.
        RadioButton row = root.findViewById(radioId);
        if (row == null) return;
        // State lists match in order, so the checked spec must come first; the empty spec matches
        // every state and serves as the fallback.
        row.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{context.getColor(R.color.text_strong), context.getColor(R.color.text_normal)}
        ));
        StateListDrawable drawable = new StateListDrawable();

        int checkedColor = context.getColor(R.color.text_strong);
        Drawable checkedSource = context.getDrawable(checkedIcon);
        Drawable checkedDrawable;
        if (checkedSource == null) {
            checkedDrawable = null;
        } else {
            // Copying from the constant state and calling mutate keeps the tint on this copy and
            // off the drawable shared by other views loaded from the same resource. A missing icon
            // leaves a null entry for that state.
            Drawable.ConstantState state = checkedSource.getConstantState();
            checkedDrawable = (state != null ? state.newDrawable(context.getResources()) : checkedSource).mutate();
            checkedDrawable.setTintList(ColorStateList.valueOf(checkedColor));
        }
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);

        int normalColor = context.getColor(R.color.text_normal);
        Drawable normalSource = context.getDrawable(normalIcon);
        Drawable normalDrawable;
        if (normalSource == null) {
            normalDrawable = null;
        } else {
            Drawable.ConstantState state = normalSource.getConstantState();
            normalDrawable = (state != null ? state.newDrawable(context.getResources()) : normalSource).mutate();
            normalDrawable.setTintList(ColorStateList.valueOf(normalColor));
        }
        // Added after the checked state for the same first-match reason; registering it first
        // would hide the checked icon.
        drawable.addState(new int[]{}, normalDrawable);

        // Places the state drawable above the text, sized to its intrinsic bounds.
        row.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /** 进度弹窗里的文字与转圈颜色。 */
    public static void styleProgressView(View progressRoot) {
        if (progressRoot == null) return;
        Context context = progressRoot.getContext();
        // Each child is optional; a layout missing the title or the spinner id still has the other
        // one styled.
        TextView title = progressRoot.findViewById(R.id.progress_title);
        if (title != null) {
            title.setTextColor(context.getColor(R.color.text_normal));
        }
        ProgressBar spinner = progressRoot.findViewById(R.id.progress_spinner);
        if (spinner != null) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(context.getColor(R.color.brand_accent)));
        }
    }

    /** 以内容区首个子视图的原始 padding 注册 insets 监听。 */
    public static void applyWindowInsets(AppCompatActivity context) {
        // The content view needs at least one child; otherwise no listener is registered.
        ViewGroup contentRoot = context.findViewById(android.R.id.content);
        if (contentRoot == null || contentRoot.getChildCount() == 0) {
            return;
        }

        View appBar = contentRoot.getChildAt(0);
        if (appBar == null) return;

        // Padding is read now, before any insets are dispatched, so the listener gets the view's
        // own layout padding as its base. getPaddingLeft and getPaddingRight are passed as start
        // and end.
        final int originalStart = appBar.getPaddingLeft();
        final int originalTop = appBar.getPaddingTop();
        final int originalEnd = appBar.getPaddingRight();
        final int originalBottom = appBar.getPaddingBottom();

        WindowInsetsPadding listener = new WindowInsetsPadding(originalStart, originalTop, originalEnd, originalBottom);
        ViewCompat.setOnApplyWindowInsetsListener(appBar, listener);
    }

    /** 标题规范化：单引号换成 ’，最长 50 个字符，不从代理对中间截断。 */
    public static String truncateTitle(String title) {
        if (title == null) return "";
        // The apostrophe swap happens before trimming and measuring, and the trim after the cut
        // can make the result shorter than 50. If index 49 holds a high surrogate the cut moves to
        // 49, so the pair is not split and at most 49 characters remain.
        String trimmed = title.replace('\'', '\u2019').trim();
        if (trimmed.length() <= 50) return trimmed;
        int cut = 50;
        if (Character.isHighSurrogate(trimmed.charAt(49))) cut = 49;
        return trimmed.substring(0, cut).trim();
    }

    // ─── 图片 ──────────────────────────────────────

    /** 只读尺寸不解码（{@code inJustDecodeBounds=true}）。 */
    public static int[] readImageSize(Context context, Uri uri) {
        // Only the header is read, so no pixel memory is allocated. An undecodable stream leaves
        // outWidth and outHeight at -1, which compressImage rejects with its <= 0 check. A null
        // stream or any exception returns null.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            return new int[]{options.outWidth, options.outHeight};
        } catch (Exception e) {
            return null;
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are skipped. That lets compressImage's finally block
        // call this on all four slots even when two of them refer to the same bitmap.
        if (bitmap == null || bitmap.isRecycled()) return;
        try {
            bitmap.recycle();
        } catch (Exception e) {
            // 回收失败不影响后续流程
        }
    }

    /**
     * 把图片压成 JPEG：先按 2 的幂采样、按 EXIF 转正、透明底铺白，长边超过 1440 再缩放。
     * 失败返回 null。
     */
    public static byte[] compressImage(Context context, Uri imageUri) {
        byte[] result = null;
        // Null inputs return null before the content resolver is touched.
        if (context == null || imageUri == null) return result;
        final int maxDimension = 1440;
        final int quality = 85;

        Bitmap original = null;
        Bitmap oriented = null;
        Bitmap flattened = null;
        Bitmap scaled = null;
        try {
            int[] imageSizes = readImageSize(context, imageUri);
            // A width or height at or below zero means the header could not be read.
            if (imageSizes == null || imageSizes[0] <= 0 || imageSizes[1] <= 0) {
                Log.w("ImageCompressor", "读不到图片尺寸: " + imageUri);
                return result;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            int longSide = Math.max(imageSizes[0], imageSizes[1]);
            int inSampleSize = 1;
            // Doubles the sample size while halving still leaves the long side at 1440 or more, so
            // decoding never drops below the target. Example: 5000 px gives 2500 ≥ 1440, so the
            // size becomes 2; then 5000 / 2 / 2 = 1250 stops the loop. About 2500 px is decoded
            // and scaleBitmapDown finishes the job; 2000 px stays at 1.
            while (longSide / inSampleSize / 2 >= maxDimension) {
                inSampleSize *= 2;
            }
            options.inSampleSize = Math.max(1, inSampleSize);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The stream is opened again because the bounds read consumed the first one.
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                if (inputStream == null) return result;
                original = BitmapFactory.decodeStream(inputStream, null, options);
            }
            if (original == null) {
                Log.w("ImageCompressor", "解码失败: " + imageUri);
                return result;
            }

            oriented = rotateBitmapByExif(context, imageUri, original);
            // When rotation produced a new bitmap, the decoded one is freed at once and nulled.
            // When the same object came back, original and oriented alias it, and the finally
            // block relies on recycleBitmap's isRecycled check.
            if (oriented != original) {
                original.recycle();
                original = null;
            }

            Bitmap withoutAlpha = oriented;
            // JPEG has no alpha channel, so transparent areas are painted over white before
            // encoding.
            if (oriented.hasAlpha()) {
                flattened = Bitmap.createBitmap(oriented.getWidth(), oriented.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flattened);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(oriented, 0f, 0f, null);
                withoutAlpha = flattened;
            }

            scaled = scaleBitmapDown(withoutAlpha);
            // scaleBitmapDown returns null when no resize is needed or when it fails, and the
            // unscaled bitmap is encoded instead.
            Bitmap toCompress = scaled != null ? scaled : withoutAlpha;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Quality is clamped to 1..100, which leaves 85 unchanged.
            toCompress.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(100, quality)), outputStream);
            byte[] compressed = outputStream.toByteArray();
            Log.d("ImageCompressor", "压缩 " + imageSizes[0] + "x" + imageSizes[1]
                    + " -> " + toCompress.getWidth() + "x" + toCompress.getHeight()
                    + " " + compressed.length / 1024 + "KB");
            // An empty encoding leaves result null, so callers get null instead of a zero-length
            // array.
            if (compressed.length > 0) {
                result = compressed;
            }
        } catch (OutOfMemoryError | Exception e) {
            // OutOfMemoryError is caught together with exceptions, so an oversized image ends as a
            // null result with a log line.
            Log.e("ImageCompressor", "压缩失败: " + e.getMessage());
        } finally {
            // Every intermediate bitmap is freed here. The returned bytes were already copied out
            // of the stream, so none of the bitmaps is needed afterwards.
            recycleBitmap(original);
            recycleBitmap(oriented);
            recycleBitmap(flattened);
            recycleBitmap(scaled);
        }
        return result;
    }

    /** 按 EXIF 方向把图片转正；无需转动或出错时返回原图。 */
    public static Bitmap rotateBitmapByExif(Context context, Uri imageUri, Bitmap bitmap) {
        // Defaults to normal, so a missing orientation tag leaves the bitmap untouched.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            if (inputStream != null) {
                ExifInterface exif = new ExifInterface(inputStream);
                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            // Any failure opening the stream or reading EXIF returns the input bitmap unchanged.
            return bitmap;
        }

        if (orientation == ExifInterface.ORIENTATION_NORMAL
                || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        // Each post call applies after the earlier ones, so transpose is a 90° turn then a
        // horizontal mirror, and transverse a 270° turn then the same mirror.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270f);
                matrix.postScale(-1f, 1f);
                break;
            default:
                return bitmap;
        }

        try {
            // Success returns a new bitmap. The caller owns both bitmaps and decides by identity
            // which one to recycle; OutOfMemoryError or any other failure returns the input.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return rotated != null ? rotated : bitmap;
        } catch (OutOfMemoryError | Exception e) {
            return bitmap;
        }
    }

    /** 长边超过 1440 时等比缩到 1440 并返回新图；无需缩放或失败时返回 null。 */
    public static Bitmap scaleBitmapDown(Bitmap source) {
        final int maxDimension = 1440;

        int width = source.getWidth();
        int height = source.getHeight();
        int longSide = Math.max(width, height);

        // Null means no resize happened, either because the long side is already at most 1440 or
        // because creation failed. The source is never recycled here.
        if (longSide <= maxDimension) {
            return null;
        }

        // One factor scales both sides, so the aspect ratio holds: 3000×2000 gives 0.48 and
        // 1440×960. The floor of 1 keeps extreme strips valid: for 10000×3 the short side becomes
        // 0.432, rounds to 0 and is raised to 1.
        float scale = maxDimension / (float) longSide;
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));

        try {
            return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    // ─── 权限 ──────────────────────────────────────

    /** 对尚未授予的权限逐条说明用途，再由用户决定是否发起系统授权。 */
    public static void showPermissionRationale(Activity context, String[] permissions, int requestCode, Runnable proceed) {
        // Null or empty input shows nothing.
        if (context == null || permissions == null || permissions.length == 0) return;

        ArrayList<String> missing = new ArrayList<>();
        // Only permissions not yet granted are kept. If all are granted, the method returns
        // without a dialog and without running proceed, so callers must handle that case
        // themselves.
        for (String perm : permissions) {
            if (PermissionChecker.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (missing.isEmpty()) return;

        final String[] permsToRequest = missing.toArray(new String[0]);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_rationale, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        TextView btnAuthorize = dialogView.findViewById(R.id.btnAuthorize);
        TextView btnCancel = dialogView.findViewById(R.id.btnCancel);

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("为了正常使用相关功能，需要您授权以下权限：\n");
        // Each missing permission gets its own bullet, so with both location permissions missing
        // two identical lines appear. Unlisted permissions get a generic line.
        for (String perm : permsToRequest) {
            messageBuilder.append("• ");
            switch (perm) {
                case Manifest.permission.POST_NOTIFICATIONS:
                    messageBuilder.append("通知：用于接收系统消息、订单通知和活动提醒");
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    messageBuilder.append("定位：用于搜索、连接您附近的蓝牙设备");
                    break;
                case Manifest.permission.NEARBY_WIFI_DEVICES:
                    messageBuilder.append("附近设备：用于连接设备 WiFi");
                    break;
                case Manifest.permission.BLUETOOTH_CONNECT:
                    messageBuilder.append("蓝牙：用于连接您的蓝牙设备");
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    messageBuilder.append("存储：用于读取您从相册选择的图片、视频");
                    break;
                case Manifest.permission.CAMERA:
                    messageBuilder.append("相机：用于拍摄照片、录制视频");
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    messageBuilder.append("存储：用于将图片、视频等文件保存到您的设备");
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    messageBuilder.append("麦克风：用于录音、语音识别及语音通话");
                    break;
                case Manifest.permission.BLUETOOTH_SCAN:
                    messageBuilder.append("蓝牙：用于搜索附近的蓝牙设备");
                    break;
                default:
                    messageBuilder.append("完成当前功能所需权限");
                    break;
            }
            messageBuilder.append('\n');
        }
        messageBuilder.append("\n请在接下来的系统授权弹窗中点击【允许】，我们将严格按照《隐私政策》的规定使用您的信息。");
        tvMessage.setText(messageBuilder.toString());

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();
        // Not cancelable, so back and outside taps do nothing and one of the two buttons must be
        // used.
        dialog.setCancelable(false);

        // The cancel button's listener receives proceed. The authorize button's listener receives
        // the filtered permission array and the request code.
        btnCancel.setOnClickListener(new ActionClickListener3(dialog, context, proceed, 16));
        btnAuthorize.setOnClickListener(new MultiActionClickListener(dialog, context, permsToRequest, requestCode, 0));

        dialog.show();
        // Background and width are applied after show; the width is 85% of the screen with no
        // minimum.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = (int) (metrics.widthPixels * 0.85f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** 缺少某项权限时的提示框，“去设置”跳到应用设置。 */
    public static void showPermissionMissingDialog(AppCompatActivity context, String permissionName, String purpose,
                                                   ConnectDeviceRunnable onCancel) {
        // A finishing activity gets no dialog, and onCancel is not run.
        if (context.isFinishing()) {
            return;
        }
        // Title and message combine fixed escaped text with permissionName and purpose. The
        // confirm action is an AppSettingsTask and the cancel action is the caller's runnable.
        showConfirmDialog(context, "\u7f3a\u5c11" + permissionName + "\u6743\u9650",
                "\u9700\u8981" + purpose
                        + "\u3002\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u5141\u8bb8\u672c\u5e94\u7528\u4f7f\u7528" + permissionName
                        + "\u540e\u91cd\u8bd5\u3002",
                "\u53bb\u8bbe\u7f6e", new AppSettingsTask(context, 2), "\u53d6\u6d88", onCancel);
    }

    // ─── 用户信息 ──────────────────────────────────────

    public static String getSavedUserName(Context context) {
        // Preferences live in one application-wide file, and the key carries the stored token as a
        // suffix, so each token keeps its own name. A missing entry gives "".
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("moment_probe", Context.MODE_PRIVATE);
        String stored = prefs.getString("user_name_".concat(RelayHttp.getStoredToken(context)), "");
        return stored != null ? stored : "";
    }

    public static void saveUserName(Context context, String name) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("moment_probe", Context.MODE_PRIVATE).edit();
        // name must be non-null because it is trimmed. apply writes to disk asynchronously, but
        // the in-memory preferences change at once, so a read right after sees the new value.
        editor.putString("user_name_".concat(RelayHttp.getStoredToken(context)), name.trim()).apply();
    }

    public static String getUserScopedKey(Context context) {
        // Uses the same token-suffix scheme as the user-name key, built on
        // AppConstants.friendNoticeKey.
        return AppConstants.friendNoticeKey + "_" + RelayHttp.getStoredToken(context);
    }

    public static boolean isInterestTag(String tag) {
        // Exact, case-sensitive match against the shared tag list.
        if (tag == null) return false;
        String[] tags = interestTags;
        for (int i = 0; i < 15; i++) {
            if (tags[i].equals(tag)) return true;
        }
        return false;
    }

    // ─── 蓝牙 / 扫描 ──────────────────────────────────────

    /**
     * 从广播数据中取设备名。广播是一串 {@code [len][type][data...]}，
     * type=0x09 为完整名，0x08 为缩短名，取第一个。
     */
    public static String parseAdvertisedName(byte[] data) {
        if (data == null || data.length < 2) return null;
        int pos = 0;
        // Each structure is one length byte, which counts the type byte plus data, followed by the
        // type and the data. Example: [5, 0x09, 'A','B','C','D'] has length 5 and name length 4,
        // giving "ABCD".
        while (pos < data.length - 1) {
            int length = data[pos] & 0xFF;
            // A zero length ends the useful data. A structure running past the buffer stops the
            // scan, so no read goes out of bounds.
            if (length == 0) break;
            if (pos + length >= data.length) break;
            int type = data[pos + 1] & 0xFF;
            if (type == 0x09 || type == 0x08) {
                // A name structure of length 1 has a type but no bytes and returns null at once
                // instead of scanning on. A whitespace-only name also returns null.
                int nameLen = length - 1;
                if (nameLen <= 0) return null;
                String name = new String(data, pos + 2, nameLen, StandardCharsets.UTF_8).trim();
                return name.isEmpty() ? null : name;
            }
            // Skips the length byte plus the bytes it counts to reach the next structure.
            pos += length + 1;
        }
        return null;
    }

    /** 优先用系统设备名，取不到再从广播数据里解析。 */
    public static String getBleDeviceName(BluetoothDevice device, byte[] scanRecord) {
        String fromSystem;

        // getName can throw SecurityException when the Bluetooth connect permission is missing;
        // that case falls through to the advertised name. device must be non-null.
        try {
            fromSystem = device.getName();
        } catch (SecurityException e) {
            Log.d("BleNameParser", "读取系统设备名失败: " + e.getMessage());
            fromSystem = null;
        }

        // A blank system name counts as missing, so the scan record is tried.
        if (fromSystem != null && !fromSystem.trim().isEmpty()) {
            return fromSystem.trim();
        }

        return parseAdvertisedName(scanRecord);
    }

    public static String getDeviceDisplayName(String rawDeviceName) {
        // Null or blank input maps to a fixed unknown-device label.
        if (rawDeviceName == null || rawDeviceName.trim().isEmpty()) {
            return "未知设备";
        }
        String cleanName = rawDeviceName.trim();
        // Exact model names, compared ignoring case, are checked first, then the prefix and
        // substring rules. The first match wins, so the order decides the label when a name fits
        // several broad rules. Names matching nothing are returned trimmed.
        if ("ZH-R7".equalsIgnoreCase(cleanName) || "HY-15".equalsIgnoreCase(cleanName)) {
            return "AI眼镜";
        }
        if ("Z36 Recorder".equalsIgnoreCase(cleanName) || "Z32 Recorder".equalsIgnoreCase(cleanName)) {
            return "AI录音机";
        }
        if ("AJBLE".equalsIgnoreCase(cleanName)) {
            return "AI茶水桶";
        }
        if ("G11-BOX".equalsIgnoreCase(cleanName)) {
            return "AI耳机";
        }
        if (cleanName.toUpperCase(Locale.ROOT).startsWith("TS1_")) {
            return "AI翻译学习机";
        }
        if ("AI翻译耳机".equalsIgnoreCase(cleanName)) {
            return "AI翻译学习机";
        }
        // The upper- and lower-case copies use Locale.ROOT, so matching does not depend on the
        // device language.
        String lowerCleanName = cleanName.toLowerCase(Locale.ROOT);
        String upperCleanName = cleanName.toUpperCase(Locale.ROOT);
        if (upperCleanName.contains("Y911")) {
            return "AI体检智诊仪";
        }
        if (lowerCleanName.contains("eye") || lowerCleanName.contains("massager") || lowerCleanName.contains("ch2418")) {
            return "AI护眼仪";
        }
        if (upperCleanName.startsWith("FSRKB_BT")) {
            return "AI血压计";
        }
        return cleanName;
    }

    /** 把扫描失败的错误码转成提示文案。 */
    public static String describeScanError(int errorCode) {
        // Codes 4 and 1003 share one message; 3 and any code not listed get the default.
        switch (errorCode) {
            case 1:
                return "\u84dd\u7259\u626b\u63cf\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            case 2:
                return "\u84dd\u7259\u626b\u63cf\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u91cd\u542f\u624b\u673a\u84dd\u7259\u540e\u91cd\u8bd5";
            case 4:
            case 1003:
                return "\u5f53\u524d\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259\u626b\u63cf";
            case 5:
                return "\u84dd\u7259\u8d44\u6e90\u88ab\u5360\u7528\uff0c\u8bf7\u5173\u95ed\u5176\u4ed6\u84dd\u7259\u5e94\u7528\u540e\u91cd\u8bd5";
            case 6:
                return "\u626b\u63cf\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            case 1001:
                return "\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u624b\u673a\u84dd\u7259\u540e\u91cd\u8bd5";
            case 1002:
                return "\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u5141\u8bb8\u540e\u91cd\u8bd5";
            default:
                return "\u84dd\u7259\u626b\u63cf\u5f02\u5e38\uff0c\u8bf7\u91cd\u542f\u624b\u673a\u84dd\u7259\u540e\u91cd\u8bd5";
        }
    }

    /** 扫描前检查权限与蓝牙开关。 */
    public static BleScanStatus getScanStatus(AppCompatActivity context) {
        BleScanStatus status = BleScanStatus.OK;
        // Each permission check is wrapped, so an exception counts as not granted.
        int sdk = Build.VERSION.SDK_INT;
        boolean scanGranted;
        try {
            // 0 is PackageManager.PERMISSION_GRANTED.
            scanGranted = PermissionChecker.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            scanGranted = false;
        }
        boolean connectGranted;
        try {
            connectGranted = PermissionChecker.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            connectGranted = false;
        }
        boolean locationGranted;
        try {
            locationGranted = PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            locationGranted = false;
        }
        boolean bluetoothOn = isBluetoothEnabled(context);
        // From SDK 31, scanning needs both the scan and connect permissions; below that, fine
        // location alone decides. A permission gap is reported before Bluetooth being off, so
        // permissions get fixed first.
        boolean permitted = sdk >= 31 ? scanGranted && connectGranted : locationGranted;
        if (!permitted) {
            status = BleScanStatus.PERMISSION_MISSING;
        } else if (!bluetoothOn) {
            status = BleScanStatus.BLUETOOTH_OFF;
        }
        return status;
    }

    public static boolean isBluetoothEnabled(AppCompatActivity context) {
        // Any failure, or a missing manager or adapter, counts as off.
        boolean enabled = false;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                enabled = true;
            }
        } catch (Exception e) {
            // 取不到适配器视为未开启
        }
        return enabled;
    }

    /** 定位服务是否开启；查询出错时按已开启处理。 */
    public static boolean isLocationEnabled(Context context) {
        // Starts as true, so an exception keeps "on", while a missing LocationManager returns
        // false; the two failure paths give opposite answers.
        boolean enabled = true;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;

            // From API 28 LocationManager answers directly. Older releases read the secure
            // LOCATION_MODE setting, where an absent value counts as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return lm.isLocationEnabled();
            }
            if (Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
            ) == Settings.Secure.LOCATION_MODE_OFF) {
                enabled = false;
            }
        } catch (Exception e) {
            // 保持默认值
        }
        return enabled;
    }

    /** 扫描前置检查未通过时弹出引导框。 */
    public static void showScanPreflightDialog(BaseActivity context, BleScanStatus status, Runnable onSettings,
                                               BluetoothStateTask onCancel) {
        // Nothing is shown for OK or while finishing, and neither onSettings nor onCancel runs
        // then.
        if (context.isFinishing() || status == BleScanStatus.OK) return;

        String title;
        String message;
        switch (status) {
            case BLUETOOTH_OFF:
                title = "蓝牙未开启";
                message = "请打开手机蓝牙后回到本页，我们会自动重新搜索。";
                break;
            // Covers PERMISSION_MISSING and any other non-OK value. Below SDK 31 the message also
            // asks for location access, matching getScanStatus's check.
            default:
                title = "缺少蓝牙搜索权限";
                StringBuilder sb = new StringBuilder();
                sb.append("请在系统设置里允许本应用使用「附近的设备」");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    sb.append("和「位置信息」");
                }
                sb.append("，然后回到本页重新搜索。");
                message = sb.toString();
                break;
        }
        try {
            // Both actions are wrapped in TaskDispatcher, and the settings one also receives the
            // activity and status. A failure to show is reported and swallowed.
            showConfirmDialog(context, title, message, "去设置",
                    new TaskDispatcher(onSettings, context, status),
                    "取消",
                    new TaskDispatcher(onCancel, 13));
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e,
                    new StringBuilder("\u5f39\u626b\u63cf\u524d\u7f6e\u63d0\u793a\u5931\u8d25: "), "ScanPreflight");
        }
    }

    public static boolean isBleConnected() {
        // App.getInstance is not null-checked here, so the application instance has to exist. A
        // missing manager counts as disconnected.
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        return bleManager != null && bleManager.isConnected();
    }

    /** 综合蓝牙开关、BLE 连接与音频通道判断当前设备连接状态。 */
    public static ConnectionState getConnectionState(BleConnectionManager bleManager,
                                                     BluetoothScoManager scoManager) {
        ConnectionState state = ConnectionState.DISCONNECTED;
        boolean enabled;
        try {
            // No adapter, or any failure reading it, yields DISCONNECTED.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return state;
            }
            enabled = adapter.isEnabled();
        } catch (Exception e) {
            return state;
        }

        // Short-circuit order means refreshConnectionState is called only while Bluetooth is on
        // and a manager exists. If it returns false, the state stays DISCONNECTED.
        if (enabled && bleManager != null && bleManager.refreshConnectionState()) {
            App app = App.getInstance();
            state = ConnectionState.READY;
            // The BLE link is up, so READY is the default, and without an App instance no audio
            // check can run.
            if (app == null) {
                return state;
            }

            int kind = app.getEquipmentKind();
            ConnectionState notReady = ConnectionState.AUDIO_NOT_READY;
            // Equipment kinds 8 and 9 use their own audio checks; every other kind goes through
            // the generic SCO check below.
            if (kind == 8) {
                return isAiEarphoneReady(scoManager) ? state : notReady;
            }
            if (app.getEquipmentKind() == 9) {
                return isScreenEarphoneReady(scoManager) ? state : notReady;
            }
            if (scoManager != null && BluetoothScoManager.isSupportedEquipment()) {
                String expectedScoMac = "";
                App appInstance = App.getInstance();
                if (appInstance != null) {
                    // The expected audio address comes from the connected device, else the
                    // selected one. A SecurityException from getAddress is ignored and leaves the
                    // address empty.
                    BluetoothDevice device = appInstance.getConnectedDevice();
                    if (device == null) {
                        device = appInstance.getSelectedBluetoothDevice();
                    }
                    if (device != null) {
                        try {
                            String address = device.getAddress();
                            if (address != null) {
                                expectedScoMac = address;
                            }
                        } catch (SecurityException ignored) {
                        }
                    }
                }
                // With no address to compare, the link is reported READY rather than
                // AUDIO_NOT_READY.
                if (expectedScoMac.isEmpty()) {
                    return state;
                }
                // isDeviceConnectedWithCacheCheck decides, and a false result downgrades READY to
                // AUDIO_NOT_READY.
                if (!scoManager.isDeviceConnectedWithCacheCheck(expectedScoMac)) {
                    state = notReady;
                }
            }
        }
        return state;
    }

    public static boolean isAiEarphoneReady(BluetoothScoManager scoManager) {
        App app = App.getInstance();
        if (app == null) return false;

        // With a stored address and an SCO manager, the live check decides; otherwise the app's
        // stored audio-ready flag is used. No App instance means not ready.
        String aiEarphoneMac = app.getAiEarphoneMac();
        if (scoManager != null && aiEarphoneMac != null && !aiEarphoneMac.isEmpty()) {
            return scoManager.isDeviceConnectedWithCacheCheck(aiEarphoneMac);
        }
        return app.isAiEarphoneAudioReady();
    }

    /** 找不到可核对的地址时视为就绪。 */
    public static boolean isScreenEarphoneReady(BluetoothScoManager scoManager) {
        App app = App.getInstance();
        // Unlike the case where no address is known, a missing App or SCO manager returns false.
        if (app == null || scoManager == null) return false;

        // Address sources are tried in order: the screen earphone address, then its classic
        // address, then the SCO manager's connected device if its display name equals the label
        // getDeviceDisplayName gives that family.
        String screenEarphoneMac = app.getScreenEarphoneMac();
        if (screenEarphoneMac == null || screenEarphoneMac.isEmpty()) {
            screenEarphoneMac = app.getScreenEarphoneClassicMac();
        }
        if (screenEarphoneMac == null || screenEarphoneMac.isEmpty()) {
            BluetoothDevice device = scoManager.connectedDevice;
            if (device != null) {
                try {
                    if ("AI翻译学习机".equals(getDeviceDisplayName(device.getName()))) {
                        screenEarphoneMac = device.getAddress();
                    }
                } catch (SecurityException ignored) {
                }
            }
        }
        if (screenEarphoneMac != null && !screenEarphoneMac.isEmpty()) {
            return scoManager.isDeviceConnectedWithCacheCheck(screenEarphoneMac);
        }
        return true;
    }

    /** 经典蓝牙/音频未连上时的引导弹窗；已有弹窗在显示时直接复用。 */
    public static AlertDialog showClassicBluetoothGuide(Activity context, AlertDialog dialog,
                                                        String productModel, String deviceModel,
                                                        boolean isAudio, DialogActionCallback callback) {
        // Returns null when the activity cannot host a dialog. A showing dialog passed in is
        // returned as is, so callers keep the return value and pass it back to avoid stacking
        // guides.
        if (context == null || context.isFinishing() || context.isDestroyed()) return null;
        if (dialog != null && dialog.isShowing()) return dialog;

        String safeProduct = normalizeDeviceModel(productModel);
        if (safeProduct == null) safeProduct = "";
        // After model normalisation, a blank product or one equal to a fixed escaped label becomes
        // a fixed generic name.
        if (safeProduct.isEmpty() || "\u672a\u77e5\u8bbe\u5907".equals(safeProduct)) {
            safeProduct = "\u8be5\u8bbe\u5907";
        }

        String safeDevice = normalizeDeviceModel(deviceModel);
        // The device name falls back to the product name, so both parts of the message always have
        // text.
        if (safeDevice == null || safeDevice.trim().isEmpty() || "\u672a\u77e5\u8bbe\u5907".equals(safeDevice)) {
            safeDevice = safeProduct;
        }

        try {
            View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_audio_unavailable, null);
            TextView tvAudioUnavailableMessage = dialogView.findViewById(R.id.tvAudioUnavailableMessage);

            String message;
            // Audio mode uses buildAudioNotConnectedMessage; otherwise a fixed text is built
            // around the device name.
            if (isAudio) {
                message = buildAudioNotConnectedMessage(safeProduct, safeDevice);
            } else {
                message = "\u300c" + safeDevice + "\u300d\u8fd8\u6ca1\u8fde\u4e0a\u7ecf\u5178\u84dd\u7259\u3002\n\n"
                        + "\u4e24\u79cd\u60c5\u51b5\u4e4b\u4e00\uff1a\n"
                        + "\u00b7 \u5b83\u6b63\u8fde\u7740\u522b\u7684\u624b\u673a \u2192 \u53bb\u90a3\u53f0\u624b\u673a\u300c\u53d6\u6d88\u914d\u5bf9\u300d\uff1b\n"
                        + "\u00b7 \u672c\u673a\u84dd\u7259\u91cc\u5df2\u6709\u540c\u540d\u7684\u5df2\u914d\u5bf9\u8bb0\u5f55 \u2192 \u5728\u672c\u673a\u300c\u53d6\u6d88\u914d\u5bf9\u300d\u3002\n\n"
                        + "\u5904\u7406\u5b8c\u56de\u6765\u70b9\u300c\u91cd\u8bd5\u300d\u3002";
            }
            tvAudioUnavailableMessage.setText(message);

            AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(dialogView);
            // Not cancelable, so the dialog closes only through its buttons' listeners.
            builder.setCancelable(false);

            AlertDialog newDialog = builder.create();

            View btnClose = dialogView.findViewById(R.id.btnClose);
            View btnRetry = dialogView.findViewById(R.id.btnRetry);

            // In audio mode the close button is hidden and retry gets the primary style, leaving
            // retry and settings as the only choices.
            if (isAudio) {
                btnClose.setVisibility(View.GONE);
                btnRetry.setBackgroundResource(R.drawable.modal_action_primary_button);
                if (btnRetry instanceof TextView) {
                    ((TextView) btnRetry).setTextColor(Color.WHITE);
                }
            }

            // All three buttons share the new dialog and the callback; the int passed to each
            // listener tells them apart.
            btnClose.setOnClickListener(new DialogActionListener(newDialog, callback, 0));
            btnRetry.setOnClickListener(new DialogActionListener(newDialog, callback, 1));
            dialogView.findViewById(R.id.btnSettings).setOnClickListener(new DialogActionListener(newDialog, callback, 2));

            newDialog.show();

            // Transparent background and 85% width are applied after show.
            if (newDialog.getWindow() != null) {
                newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                newDialog.getWindow().setLayout((int) (metrics.widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return newDialog;

        } catch (Exception e) {
            // Inflation or view lookup failures are reported and null is returned, so the next
            // call builds the guide again.
            androidx.recyclerview.widget.TextHelpers.m(e,
                    new StringBuilder("\u5f39\u7ecf\u5178\u84dd\u7259\u5f15\u5bfc\u6846\u5931\u8d25: "),
                    "ClassicBluetoothGuide");
            return null;
        }
    }

    public static String buildAudioNotConnectedMessage(String screenName, String deviceModel) {
        String screenLabel = "\u300c" + deviceModel + "\u300d";
        // screenName must be non-null. When it is non-empty and differs from the model, the
        // heading names the model and then screenName as the app shows it; otherwise only the
        // model is named. Example: ("X","Y") names both, while ("Y","Y") or ("","Y") names Y
        // alone.
        String prefix = (!screenName.isEmpty() && !screenName.equals(deviceModel))
                ? "\u300c" + deviceModel + "\u300d\uff08App \u91cc\u663e\u793a\u4e3a\u300c" + screenName + "\u300d\uff09"
                : screenLabel;
        return prefix + "\u7684\u97f3\u9891\u8fd8\u6ca1\u8fde\u4e0a\u3002\n\n"
                + "\u8fd9\u53f0\u624b\u673a\u6ca1\u6709\u8bc6\u522b\u5230\u5b83\u7684\u7ecf\u5178\u84dd\u7259\u97f3\u9891\u670d\u52a1\uff0c\u9700\u8981\u5728\u7cfb\u7edf\u84dd\u7259\u91cc\u91cd\u65b0\u914d\u5bf9\u4e00\u6b21\uff1a\n\n"
                + "1. \u6253\u5f00\u300c\u8bbe\u7f6e \u2192 \u84dd\u7259\u300d\uff1b\n"
                + "2. \u5148\u70b9\u300c" + deviceModel + "\u300d\u53f3\u4fa7\u7684\u300c\u65ad\u5f00\u300d\u6216\u300c\u53d6\u6d88\u914d\u5bf9\u300d\uff1b\n"
                + "3. \u5728\u4e0b\u65b9\u300c\u53ef\u7528\u8bbe\u5907\u300d\u91cc\u91cd\u65b0\u70b9\u4e00\u4e0b\u300c" + deviceModel + "\u300d\uff08\u4e0d\u8981\u70b9\u4e0a\u9762\u7684\u5df2\u914d\u5bf9\u9879\uff09\uff1b\n"
                + "4. \u56de\u5230\u672c\u9875\uff0c\u7b49\u51e0\u79d2\u4f1a\u81ea\u52a8\u8fde\u63a5\u3002";
    }

    public static void showNotConnectedDialog(AppCompatActivity context, String deviceType) {
        // deviceType must be non-null because of concat. With null cancel text the cancel button
        // is never set up here, and confirm runs an AppSettingsTask.
        String msg = "请先将" + deviceType + "开机，并返回首页完成连接后再操作。";
        showConfirmDialog(context, deviceType.concat("未连接"), msg,
                "去连接",
                new AppSettingsTask(context, 0), null, null);
    }

    public static void showDisconnectedDialog(Activity context, String deviceType) {
        String msg = "设备连接已断开。\n请将" + deviceType + "重新开机，然后返回首页重新连接。";
        // Same single-action setup, with an ActivityTask as the confirm action.
        showConfirmDialog(context, deviceType.concat("连接已断开"), msg,
                "去重新连接", new ActivityTask(context, 0), null, null);
    }

    /** 重新连接 AI 体检智诊仪：有可重连的设备时直接重连，否则回首页连接。 */
    public static void reconnectDevice(Activity context) {
        com.pelverex.ai.service.UrineAnalyzerManager manager = App.getInstance().getUrineAnalyzerManager();
        if (manager != null) {
            manager.reconnect();
        } else {
            openDeviceSelect(context);
        }
    }

    public static void openDeviceSelect(Activity context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DeviceSelectActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing device-select instance in the task and
        // removes the screens above it. Finishing the caller keeps back navigation from returning
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        context.finish();
    }

    // ─── 语音文本校验 ──────────────────────────────────────

    /** 要朗读的文本不能为空，也不能含有念不好的符号、字母或数字。 */
    public static void ensureSpeakable(String text, String label) {
        if (text == null || text.isEmpty()) {
            throw new IllegalStateException("\u8981\u5ff5\u7684\u8bdd\u4e0d\u80fd\u4e3a\u7a7a: " + label);
        }
        // Stops at the first blocked character: ASCII letters, ASCII digits, '/' and a few escaped
        // punctuation marks. Full-width letters and digits lie outside these ranges and pass. The
        // exception message carries the character, the label and the text.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\uff5e' || ch == '/' || ch == '\u300c' || ch == '\u300d' || ch == '\u2014'
                    || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                    || ch >= '0' && ch <= '9') {
                throw new IllegalStateException("\u8fd9\u53e5\u91cc\u6709\u5ff5\u4e0d\u597d\u7684\u5b57\u7b26\u300c"
                        + ch
                        + "\u300d\uff08\u663e\u793a\u90a3\u4fa7\u53ef\u4ee5\uff0c\u5ff5\u7684\u8fd9\u4fa7\u4e0d\u884c\uff09: "
                        + label + " \u2192 " + text);
            }
        }
    }

    /** 把 "spkN" 转成 "说话人(N+1)"，其它名字补上 "说话人" 前缀。 */
    public static String formatSpeakerName(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        String value = raw.trim();
        // The "spk" prefix is matched ignoring case and needs at least one more character.
        // Example: "spk0" gives speaker 1, and "SPK 2" gives 3 because the rest is trimmed. This
        // numbering is zero-based, unlike formatSpeakerText, which uses the number as given.
        if (value.length() > 3 && value.regionMatches(true, 0, "spk", 0, 3)) {
            String digits = value.substring(3).trim();
            if (digits.matches("\\d+")) {
                // A digit run too large for an int throws, is ignored, and the value falls through
                // to get the prefix added.
                try {
                    return "\u8bf4\u8bdd\u4eba" + (Integer.parseInt(digits) + 1);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Already-prefixed names come back unchanged, so the prefix is never doubled; others,
        // including a bare "spk", get it prepended.
        if (value.startsWith("\u8bf4\u8bdd\u4eba")) {
            return value;
        }
        return "\u8bf4\u8bdd\u4eba".concat(value);
    }

    // ─── 日志 ──────────────────────────────────────

    public static void logRegionPicker(String message) {
        Log.d("RegionPicker", message);
    }

    public static void logErrorWithStack(String prefix, Exception exception) {
        // The prefix and the full stack trace go into one string, so they appear as a single log
        // entry under the tag.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println(prefix.concat(":"));
        exception.printStackTrace(printWriter);
        printWriter.flush();
        Log.e("RegionPicker", stringWriter.toString());
    }

    // ─── 网络状态 ──────────────────────────────────────

    /** 网络可用返回 true；否则弹提示框并返回 false。 */
    public static boolean checkNetworkOrWarn(Activity context) {
        // Same check as ensureNetworkConnected, but the result is also returned.
        if (isNetworkAvailable(context)) {
            return true;
        }
        showNetworkDialog(context);
        return false;
    }

    public static void ensureNetworkConnected(Activity context) {
        if (!isNetworkAvailable(context)) {
            showNetworkDialog(context);
        }
    }

    public static void registerNetworkCallback(AppCompatActivity context) {
        // The static field makes registration one-time for the whole process: the first activity's
        // callback serves every later caller until that activity is destroyed.
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }

        // Assigned before registering, so a failed registration can reset it to null and a later
        // call can try again.
        networkCallback = new NetworkStateCallback(context, 3);
        final NetworkStateCallback callback = networkCallback;
        try {
            manager.registerDefaultNetworkCallback(callback);
        } catch (Exception ignored) {
            networkCallback = null;
            return;
        }
        context.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(this);
                    try {
                        manager.unregisterNetworkCallback(callback);
                    } catch (Exception ignored) {
                    }
                    if (networkCallback == callback) {
                        networkCallback = null;
                    }
                }
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null) return false;

        // Only the INTERNET capability is checked, not validation. A null context, or a missing
        // manager, network or capabilities, gives false.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** 网络未连接提示框；已在显示时不重复弹出。 */
    public static void showNetworkDialog(final Activity context) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        // The static reference works across activities: while any offline dialog is showing,
        // further calls return. A null from showConfirmDialog leaves the field null, so the next
        // call tries again.
        Dialog shown = networkDialog;
        if (shown != null && shown.isShowing()) {
            return;
        }

        networkDialog = showConfirmDialog(context,
                "网络未连接",
                "翻译和语音播放需要联网，请连接网络后重试。",
                "去设置",
                new ActivityTask(context, 1),
                "知道了",
                null
        );
    }

    // ─── 弹窗 ──────────────────────────────────────

    /**
     * 通用确认框；取消按钮文案为空时不显示取消按钮。
     *
     * @return 已 show 的弹窗；Activity 不可用时返回 null
     */
    public static AlertDialog showConfirmDialog(Activity context,
                                                String title,
                                                String message,
                                                String confirmText,
                                                Runnable onConfirm,
                                                String cancelText,
                                                Runnable onCancel) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return null;
        }

        // Inflated without a parent, then used as the dialog's custom view.
        View confirmDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        TextView tvDialogTitle = confirmDialogView.findViewById(R.id.tv_dialog_title);
        TextView tvDialogMessage = confirmDialogView.findViewById(R.id.tv_dialog_message);
        TextView btnDialogConfirm = confirmDialogView.findViewById(R.id.btn_dialog_confirm);
        TextView btnDialogCancel = confirmDialogView.findViewById(R.id.btn_dialog_cancel);

        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        btnDialogConfirm.setText(confirmText);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(confirmDialogView)
                .create();
        // Not cancelable, so back and outside taps do nothing and only the listeners dismiss it.
        dialog.setCancelable(false);

        btnDialogConfirm.setOnClickListener(new DialogConfirmListener(dialog, onConfirm, 0));

        // The cancel button is set up only with non-empty text, and only then does the confirm
        // button get a 12 dp start margin to separate the two.
        if (cancelText != null && !cancelText.isEmpty()) {
            btnDialogCancel.setText(cancelText);
            btnDialogCancel.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams confirmParams = (ViewGroup.MarginLayoutParams) btnDialogConfirm.getLayoutParams();
            confirmParams.setMarginStart(Math.round(12 * context.getResources().getDisplayMetrics().density));
            btnDialogConfirm.setLayoutParams(confirmParams);
            // Distinct ints separate the confirm and cancel listeners. onConfirm or onCancel may
            // be null, as showNetworkDialog passes for onCancel.
            btnDialogCancel.setOnClickListener(new DialogConfirmListener(dialog, onCancel, 1));
        }

        dialog.show();

        // Styled after show: 85% width with no minimum, unlike styleDialogWindow.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = (int) (metrics.widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    /** 录入舌象照片的引导框：“拍照”或“跳过”。 */
    public static void showTonguePhotoDialog(Activity context, String message, Runnable onTakePhoto, Runnable onSkip) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tongue_photo, null);
        TextView tvTitle = dialogView.findViewById(R.id.tv_tongue_title);
        TextView tvMessage = dialogView.findViewById(R.id.tv_tongue_message);
        TextView btnSkip = dialogView.findViewById(R.id.btn_tongue_skip);
        TextView btnTakePhoto = dialogView.findViewById(R.id.btn_tongue_take_photo);
        tvTitle.setText("\u5f55\u5165\u820c\u8c61\u7167\u7247");
        tvMessage.setText(message);
        btnSkip.setText("\u8df3\u8fc7");
        btnTakePhoto.setText("\u62cd\u7167");
        // Not cancelable; skip and photo get listeners with separate ints. The window is styled
        // before show with styleDialogWindow's 85% width and 240 dp floor.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        dialog.setCancelable(false);
        btnSkip.setOnClickListener(new DialogConfirmListener(dialog, onSkip, 2));
        btnTakePhoto.setOnClickListener(new DialogConfirmListener(dialog, onTakePhoto, 3));
        styleDialogWindow(dialog, 0);
        dialog.show();
    }

    /**
     * 添加/编辑人员信息的弹窗。
     *
     * @param existingPerson 为 null 时为新增，否则回填并以“保存”提交
     * @return 已 show 的弹窗；Activity 不可用时返回 null
     */
    public static AlertDialog showAddEditPersonDialog(Activity context,
                                                      TestPersonStore store,
                                                      TestPerson existingPerson,
                                                      boolean isEdit,
                                                      String entityName,
                                                      PersonSelectListener onSaved) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return null;
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_edit_person, null);
        TextView tvTitle = dialogView.findViewById(R.id.tvPersonDialogTitle);
        EditText etName = dialogView.findViewById(R.id.etPersonName);
        EditText etAge = dialogView.findViewById(R.id.etPersonAge);
        EditText etHeight = dialogView.findViewById(R.id.etPersonHeight);
        EditText etWeight = dialogView.findViewById(R.id.etPersonWeight);
        RadioGroup rgGender = dialogView.findViewById(R.id.rgPersonGender);
        RadioButton rbMale = dialogView.findViewById(R.id.rbPersonMale);
        RadioButton rbFemale = dialogView.findViewById(R.id.rbPersonFemale);
        TextView btnCancel = dialogView.findViewById(R.id.btnPersonDialogCancel);
        TextView btnSave = dialogView.findViewById(R.id.btnPersonDialogSave);

        AlertDialog dialog;
        // Edit mode follows existingPerson, not isEdit; isEdit is only forwarded to the save
        // listener.
        boolean editMode = existingPerson != null;
        tvTitle.setText((editMode ? "编辑" : "添加").concat(entityName));
        btnSave.setText(editMode ? "保存" : "确认");

        // 给单选按钮分配唯一 id，避免同一页面多次弹窗时冲突
        int maleId = View.generateViewId();
        int femaleId = View.generateViewId();
        // The RadioGroup checks by id, so the new ids must be set on the buttons before check is
        // called. Male is the default.
        rbMale.setId(maleId);
        rbFemale.setId(femaleId);
        rgGender.check(maleId);

        if (editMode) {
            etName.setText(existingPerson.getName());
            // Zero or negative age, height and weight leave the field empty. Whole values print
            // without decimals, so 170.0 shows "170" and 170.5 shows "170.5".
            etAge.setText(existingPerson.getAge() > 0 ? String.valueOf(existingPerson.getAge()) : "");
            double heightValue = existingPerson.getHeight();
            etHeight.setText(heightValue > 0
                    ? (heightValue == Math.floor(heightValue) ? String.valueOf((int) heightValue) : String.valueOf(heightValue))
                    : "");
            String weightStr = "";
            if (existingPerson.getWeight() > 0) {
                double w = existingPerson.getWeight();
                weightStr = w == Math.floor(w) ? String.valueOf((int) w) : String.valueOf(w);
            }
            etWeight.setText(weightStr);
            // Any gender other than the female literal, including null, selects male.
            if ("女".equals(existingPerson.getGender())) {
                rgGender.check(femaleId);
            } else {
                rgGender.check(maleId);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(dialogView);
        // No setCancelable(false) here, so back and outside taps dismiss this dialog, unlike the
        // confirm dialogs.
        dialog = builder.create();

        btnCancel.setOnClickListener(new DismissClickListener(dialog, 2));

        // The save listener receives every input view, both mode flags, the store, the original
        // person, the entity name, the dialog and onSaved.
        btnSave.setOnClickListener(new PersonSaveClickListener(etName, context, rgGender, rbFemale, etAge, isEdit, etHeight, etWeight, editMode, store, existingPerson, entityName, dialog, onSaved));

        // Styled before show with the 85% width and the 240 dp floor.
        styleDialogWindow(dialog, 0);
        dialog.show();
        return dialog;
    }

    /**
     * 选择人员的列表弹窗；列表为空时显示空提示。
     *
     * @return 已 show 的弹窗；Activity 不可用时返回 null
     */
    public static AlertDialog showPersonPickerDialog(Activity context,
                                                     List<TestPerson> persons,
                                                     boolean isEdit,
                                                     String entityName,
                                                     Runnable onAddPerson,
                                                     HealthDetectorActionRunnable adapter,
                                                     PersonSelectListener onSelect) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return null;
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_person_picker, null);
        TextView tvTitle = dialogView.findViewById(R.id.tvPersonPickerTitle);
        TextView btnAdd = dialogView.findViewById(R.id.btn_person_add);
        TextView tvEmpty = dialogView.findViewById(R.id.tvPersonEmpty);
        ScrollView scrollList = dialogView.findViewById(R.id.scrollPersonList);
        LinearLayout listContainer = dialogView.findViewById(R.id.containerPersonList);
        TextView btnCancel = dialogView.findViewById(R.id.btn_person_picker_cancel);
        TextView btnAddConfirm = dialogView.findViewById(R.id.btn_person_add_confirm);

        tvTitle.setText("选择".concat(entityName));
        tvEmpty.setText("暂无" + entityName + "，请添加");
        btnAddConfirm.setText("＋ 添加".concat(entityName));
        // The manage dialog shares this layout and words its own back button; the picker words
        // its cancel here.
        btnCancel.setText("取消");

        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();

        // persons must be non-null. An empty list hides the list and the top add button and shows
        // the empty text; otherwise the top add button appears only when isEdit is true.
        if (persons.isEmpty()) {
            scrollList.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            btnAdd.setVisibility(isEdit ? View.VISIBLE : View.GONE);

            for (int i = 0; i < persons.size(); i++) {
                TestPerson person = persons.get(i);
                String displayText = person.describe();

                // Each row is a plain TextView at 15 sp, at least 48 dp tall, and its click
                // listener gets the dialog, onSelect and that row's person.
                TextView itemView = new TextView(context);
                itemView.setText(displayText);
                itemView.setTextColor(context.getColor(R.color.person_item_text));
                itemView.setTextSize(15f);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setMinHeight(dpToPx(context, 48f));
                itemView.setPadding(dpToPx(context, 4f), dpToPx(context, 4f), dpToPx(context, 4f), dpToPx(context, 4f));

                itemView.setBackgroundResource(android.R.drawable.list_selector_background);

                itemView.setOnClickListener(new ActionClickListener3(dialog, onSelect, person, 14));

                listContainer.addView(itemView);

                // 最后一项之后不加分隔线
                if (i < persons.size() - 1) {
                    listContainer.addView(createDivider(context));
                }
            }

            // Posted so it runs after the rows are laid out; it receives both the container and
            // the scroll view.
            scrollList.post(new UiDispatchTask(7, context, listContainer, scrollList));
        }

        // The listener is attached even when btnAdd is hidden, so visibility alone controls
        // whether it can fire.
        btnAdd.setOnClickListener(new ActionClickListener(dialog, 1, adapter));

        btnCancel.setOnClickListener(new DismissClickListener(dialog, 1));

        // The bottom add button is always visible and wired to onAddPerson.
        btnAddConfirm.setOnClickListener(new DialogConfirmListener(dialog, onAddPerson, 4));

        // Styled before show with styleDialogWindow, and left cancelable like the add/edit dialog.
        styleDialogWindow(dialog, 0);
        dialog.show();
        return dialog;
    }
}
