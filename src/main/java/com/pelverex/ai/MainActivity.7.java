/*
 * Drives the main glasses screen. It shows one-off dialogs for missing audio and for speech-model
 * download, opens the album and video screens, and toggles manual Azure recognition by sending
 * intents to VoiceWakeForegroundService. It starts classic Bluetooth connection from a status
 * click and parses loosely formatted device WiFi API replies: capacity URLs, byte sizes, hex
 * strings and handle lists. mLatestWifiOperationApi supplies the base for relative capacity URLs,
 * and mDeviceWifiNetwork pins the reachability probe to the device network. The two dialog fields
 * stop a second copy of a dialog from being stacked over one already showing.
 */
package com.pelverex.ai;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import com.pelverex.ai.util.AppUtils;
import common.PlaybackHolder;
import compat.PermissionChecker;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Five minutes, 5 × 60 × 1000 = 300000 ms, passed as the countdown length when manual
     * activation is requested.
     */
    private static final long AZURE_MANUAL_ACTIVATION_DURATION_MS = 5 * 60 * 1000L;

    private BleConnectionManager bleConnectionManager;
    /**
     * When non-null, probe connections are opened through this Network instead of the default
     * route.
     */
    private Network mDeviceWifiNetwork;
    /**
     * Only read as the source of the base URL that relative capacity paths are appended to.
     */
    private String mLatestWifiOperationApi;
    private AlertDialog modelDownloadDialog;
    private AlertDialog audioNotReadyDialog;

    /**
     * The warning appears at most once while the App-level flag stays set. The positive button
     * runs MainActionRunnable with code 22, and the negative button has no action.
     */
    private void maybeShowAudioNotReadyDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (App.getInstance().isAudioNotReadyWarned()) {
            return;
        }
        if (audioNotReadyDialog != null && audioNotReadyDialog.isShowing()) {
            return;
        }
        // The flag is set before the dialog is built, so a repeated call, even from another
        // screen, returns early instead of showing it again.
        App.getInstance().setAudioNotReadyWarned(true);
        audioNotReadyDialog = AppUtils.showConfirmDialog(MainActivity.this,
                "设备已连接，但音频未连接",
                "眼镜的经典蓝牙（音频）还没连上，播放、对讲都可能没有声音。\n"
                        + "请返回扫描页重新连接；若仍连不上，先在上一台手机取消配对。",
                "去重新连接", new MainActionRunnable(this, 22), "稍后", null);
    }

    /**
     * Returns at once if the model is ready or the dialog is already up. Otherwise it builds a
     * non-cancelable progress dialog and hands its views to SpeechRecognitionService before
     * starting preparation, so progress updates have somewhere to go.
     */
    private void maybeShowModelDownloadDialog() {
        if (SpeechRecognitionService.isModelReady(MainActivity.this)) {
            return;
        }
        if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
        android.widget.ProgressBar pb = dialogView.findViewById(R.id.pb_download);
        android.widget.TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        android.widget.TextView tvProgress = dialogView.findViewById(R.id.tv_progress);
        pb.setMax(100);
        // The bar starts indeterminate. A max of 100 leaves room for percentage values.
        pb.setIndeterminate(true);
        modelDownloadDialog = new AlertDialog.Builder(MainActivity.this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        modelDownloadDialog.show();
        // Styling runs after show(), once the window exists. The width is 85% of the screen, e.g.
        // 1080 px wide gives (int)(1080 × 0.85) = 918 px.
        if (modelDownloadDialog.getWindow() != null) {
            modelDownloadDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = (int) (dm.widthPixels * 0.85f);
            modelDownloadDialog.getWindow().setLayout(w, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // uiTarget is assigned before startModelPreparation so the service can find the views from
        // its first update.
        SpeechRecognitionService.uiTarget = new PlaybackHolder(MainActivity.this, pb, tvTitle, tvProgress, 10, false);
        SpeechRecognitionService.startModelPreparation(MainActivity.this);
    }
    private void navigateToAlbumActivity() {
        // Nothing is reported or opened unless ensureGlassesConnected passes.
        if (!ensureGlassesConnected("打开相册")) {
            return;
        }
        Log.d(TAG, "跳转到相册页面");

        com.pelverex.ai.service.HexUtil.reportFeatureUsage(App.getInstance().getItsid(), App.getInstance().getDeviceType(), "相册");

        Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
        // 从主页面进入相册时，显示返回键
        intent.putExtra("SHOW_BACK_BUTTON", true);
        startActivity(intent);
    }
    private void navigateToVideoActivity() {
        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
        // 传递蓝牙连接状态
        intent.putExtra("BLUETOOTH_CONNECTED", bleConnectionManager != null && bleConnectionManager.isConnected());
        // 传递是否已经过准备流程
        intent.putExtra("PREPARED", true);
        startActivity(intent);
    }
    private String normalizeDiskCapacityApiUrl(String apiUrlOrUrl) {
        if (apiUrlOrUrl == null) return null;
        String value = apiUrlOrUrl.trim();
        if (value.isEmpty()) return null;

        // Strips exactly one pair of matching outer quotes.
        if ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'"))) {
            value = value.substring(1, value.length() - 1).trim();
        }

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        // Keys are tried in array order, and the first one whose value normalizes to a non-empty
        // result wins. Nested objects recurse, because their string form starts with "{". A JSON
        // parse error falls through to the URL search below.
        if (value.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(value);
                String[] candidateKeys = {"url", "api", "diskApi", "disk_api", "diskUrl", "disk_url", "path", "endpoint", "data"};
                for (String key : candidateKeys) {
                    if (obj.has(key)) {
                        String normalized = normalizeDiskCapacityApiUrl(String.valueOf(obj.opt(key)));
                        if (normalized != null && !normalized.isEmpty()) {
                            return normalized;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        Pattern urlPattern = Pattern.compile("https?://[^\\s\"']+");
        Matcher matcher = urlPattern.matcher(value);
        if (matcher.find()) {
            return matcher.group();
        }

        String baseUrl = buildBaseUrlFromApi(mLatestWifiOperationApi);
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }

        // Avoids a doubled slash when the path already has a leading one.
        if (value.startsWith("/")) {
            return baseUrl + value;
        }
        return baseUrl + "/" + value;
    }
    /**
     * Cuts the bytes down to the span between the JPEG start and end positions, end inclusive,
     * when both are found in order; otherwise the whole array is tested. Returns the candidate
     * only if BitmapFactory can read its dimensions, else null.
     */
    private byte[] normalizeImageBytes(byte[] data) {
        if (data == null || data.length == 0) return null;

        int jpegStart = findJpegStart(data);
        int jpegEnd = findJpegEnd(data);
        byte[] candidate = data;
        if (jpegStart >= 0 && jpegEnd > jpegStart) {
            candidate = Arrays.copyOfRange(data, jpegStart, jpegEnd + 1);
            Log.d(TAG, "JPEG边界提取完成: start=" + jpegStart + ", end=" + jpegEnd + ", len=" + candidate.length);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding checks that the image header is readable without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(candidate, 0, candidate.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return candidate;
        }

        Log.e(TAG, "图片字节无法解码，原始长度=" + data.length + ", 候选长度=" + candidate.length);
        return null;
    }

    /**
     * Toggles manual Azure mode. A scheduled switch on the shared recognizer means it is active,
     * so a deactivate intent is sent and the countdown ends. Otherwise an activate intent is sent
     * and a five-minute countdown starts.
     */
    private void onAzureManualActivateClick() {
        HybridSpeechRecognitionManager pipelineManager = VoiceWakeForegroundService.sharedRecognizer;
        boolean pipelineActive = pipelineManager != null && pipelineManager.switchScheduled;
        if (pipelineActive) {
            Intent intent = new Intent(this, VoiceWakeForegroundService.class);
            intent.setAction("com.pelverex.ai.action.voice.AZURE_MANUAL_DEACTIVATE");
            VoiceWakeForegroundService.startForegroundSafely(this, intent);
            finishAzureManualCountdown("开启后语音识别更准确");
            return;
        }

        HybridSpeechRecognitionManager pipeline = VoiceWakeForegroundService.sharedRecognizer;
        // With no shared recognizer the network check is skipped and activation still goes ahead.
        if (pipeline != null && !pipeline.networkAvailable) {
            Toast.makeText(this, "网络不可用，无法激活Azure语音识别", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, VoiceWakeForegroundService.class);
        intent.setAction("com.pelverex.ai.action.voice.AZURE_MANUAL_ACTIVATE");
        VoiceWakeForegroundService.startForegroundSafely(this, intent);
        startAzureManualCountdown(AZURE_MANUAL_ACTIVATION_DURATION_MS);
    }

    /**
     * Stops early when already connected, when no target device is found, when permission is
     * missing, or when the address is empty. A device that is paired but not connected sends the
     * user to system settings; any other device gets a direct connect request.
     */
    private void onClassicBluetoothStatusClicked() {
        App app = App.getInstance();
        BluetoothScoManager bluetoothManager = app.getSystemBluetoothManager();
        if (isClassicBluetoothConnectedForCurrentDevice(bluetoothManager)) {
            Log.d(TAG, "经典蓝牙已连接，无需重复触发连接");
            scheduleClassicBluetoothStatusSync("alreadyConnectedClick");
            return;
        }

        BluetoothDevice targetDevice = getCurrentTargetBluetoothDevice();
        if (targetDevice == null) {
            Log.w(TAG, "未找到当前设备，跳过经典蓝牙连接");
            return;
        }
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "缺少 BLUETOOTH_CONNECT 权限，无法发起经典蓝牙连接");
            return;
        }

        String address = getSafeBluetoothAddress(targetDevice);
        if (address.isEmpty()) {
            Log.w(TAG, "设备地址无效，无法连接经典蓝牙");
            return;
        }
        if (!bluetoothManager.adapterEnabled) {
            // Enabling is only requested; the flow goes on without waiting for the adapter to come
            // up.
            bluetoothManager.enableBluetooth();
        }
        if (bluetoothManager.isPairedButNotConnected(address)) {
            Log.i(TAG, "经典蓝牙未连接，跳转系统蓝牙设置页面");
            openBluetoothSettings();
            return;
        }
        Log.i(TAG, "开始发起经典蓝牙连接，请在系统提示中点击允许");
        bluetoothManager.connectDevice(address);
        // The status sync is scheduled after the request so the UI can pick up the connection
        // result.
        scheduleClassicBluetoothStatusSync("manualConnectRequest");
    }

    /**
     * Falls back to general settings if the Bluetooth page cannot be opened; when both fail the
     * errors are only logged.
     */
    private void openBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开蓝牙设置失败: " + e.getMessage(), e);
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } catch (Exception e2) {
                Log.e(TAG, "打开系统设置失败: " + e2.getMessage(), e2);
            }
        }
    }

    /**
     * Returns a byte count or -1. Numbers are truncated and negative ones give -1. In text, only
     * the first number is used, with an optional unit, and K/M/G/T are multiples of 1024 whether
     * or not the "i" is present. For example, "1.5 GB" gives 1.5 × 1073741824 = 1610612736, and
     * "512" or "512 B" gives 512.
     */
    private long parseCapacityNumber(Object value) {
        if (value == null) return -1;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number >= 0 ? (long) number : -1;
        }

        String text = String.valueOf(value).trim();
        if (text.isEmpty()) return -1;

        Pattern numberUnitPattern = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([KMGTP]?i?B)?", Pattern.CASE_INSENSITIVE);
        Matcher matcher = numberUnitPattern.matcher(text);
        if (!matcher.find()) {
            return -1;
        }

        double base = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2);
        if (unit == null || unit.isEmpty()) {
            return (long) base;
        }

        String normalizedUnit = unit.toUpperCase(Locale.ROOT);
        long multiplier = 1L;
        if (normalizedUnit.startsWith("KB") || normalizedUnit.startsWith("KIB")) {
            multiplier = 1024L;
        } else if (normalizedUnit.startsWith("MB") || normalizedUnit.startsWith("MIB")) {
            multiplier = 1024L * 1024L;
        } else if (normalizedUnit.startsWith("GB") || normalizedUnit.startsWith("GIB")) {
            multiplier = 1024L * 1024L * 1024L;
        } else if (normalizedUnit.startsWith("TB") || normalizedUnit.startsWith("TIB")) {
            multiplier = 1024L * 1024L * 1024L * 1024L;
        }
        return (long) (base * multiplier);
    }

    /**
     * Known JSON keys are tried first; any value still missing is then searched for in the raw
     * text. When exactly one of the three is missing it is derived from the other two. Returns
     * null only if none is found.
     */
    private DiskCapacityInfo parseDiskCapacityInfo(String responseText) {
        if (responseText == null || responseText.trim().isEmpty()) {
            return null;
        }

        long total = -1;
        long used = -1;
        long free = -1;

        try {
            // Input that is not a JSON object throws here and is silently handled by the text
            // search below.
            JSONObject objectCandidate = new JSONObject(responseText);
            total = findCapacityValue(objectCandidate, new String[]{"total", "totalsize", "total_space", "capacity", "all", "size_total", "totalbytes", "总", "总量"});
            free = findCapacityValue(objectCandidate, new String[]{"free", "remain", "remaining", "available", "left", "free_space", "available_space", "freebytes", "剩余", "可用"});
            used = findCapacityValue(objectCandidate, new String[]{"used", "occupied", "used_space", "usedbytes", "已用", "占用"});
        } catch (Exception ignored) {}

        if (total < 0) {
            total = findCapacityInText(responseText, "total|capacity|总量|总容量|总");
        }
        if (used < 0) {
            used = findCapacityInText(responseText, "used|occupied|已用|占用");
        }
        if (free < 0) {
            free = findCapacityInText(responseText, "free|available|remain|剩余|可用");
        }

        if (total >= 0 && used >= 0 && free < 0) {
            // E.g. total 100 and used 30 give free 70. The clamp keeps an inconsistent reply such
            // as used > total from going negative.
            free = Math.max(0, total - used);
        }
        if (total >= 0 && free >= 0 && used < 0) {
            used = Math.max(0, total - free);
        }

        if (total < 0 && used < 0 && free < 0) {
            return null;
        }

        // Values still missing become 0 here, so callers cannot tell "unknown" apart from zero.
        return new DiskCapacityInfo(Math.max(0, total), Math.max(0, used), Math.max(0, free));
    }

    private byte[] parseHexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        // Separators are dropped before pairing, e.g. "0A:FF" becomes "0AFF" and then bytes {0x0A,
        // (byte)0xFF}. An odd digit count returns null.
        String normalized = hex.replaceAll("[^0-9A-Fa-f]", "");
        int len = normalized.length();
        if ((len % 2) != 0) return null;

        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(normalized.charAt(i), 16);
            int low = Character.digit(normalized.charAt(i + 1), 16);
            result[i / 2] = (byte) ((high << 4) + low);
        }
        return result;
    }

    /**
     * Never returns null. Null input, text that is not an object, or a parse failure all give an
     * empty list. Handles from the root and from "data" are merged without duplicates, in
     * first-seen order.
     */
    private List<Byte> parsePendingImportHandlesFromApi(String responseBody) {
        List<Byte> handles = new ArrayList<>();
        if (responseBody == null) return handles;

        String text = responseBody.trim();
        if (!text.startsWith("{")) return handles;

        try {
            JSONObject root = new JSONObject(text);
            LinkedHashSet<Byte> unique = new LinkedHashSet<>();
            collectHandlesFromObject(root, unique);

            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                collectHandlesFromObject(data, unique);
            }
            // The list is filled only after both scans succeed, so an exception partway through
            // yields an empty result.
            handles.addAll(unique);
        } catch (Exception e) {
            Log.e(TAG, "解析待导入句柄列表失败: " + e.getMessage());
        }

        return handles;
    }

    /**
     * Accepts a Number, truncated by intValue, or a decimal or 0x-prefixed hex string. The result
     * must lie in 0..255, e.g. "0xA3" gives 163, stored as byte -93, while 300 or -1 gives null.
     */
    private Byte parseHandleValue(Object value) {
        if (value == null) return null;
        try {
            int parsed;
            if (value instanceof Number) {
                parsed = ((Number) value).intValue();
            } else if (value instanceof String) {
                String str = ((String) value).trim();
                if (str.isEmpty()) return null;
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    parsed = Integer.parseInt(str.substring(2), 16);
                } else {
                    parsed = Integer.parseInt(str);
                }
            } else {
                return null;
            }
            if (parsed < 0 || parsed > 0xFF) return null;
            return (byte) parsed;
        } catch (Exception ignored) {
            return null;
        }
    }

    // 最多尝试 3 次访问设备 WiFi 接口，任一次拿到响应码即视为可达
    private boolean probeDeviceWifiApiReachable() {
        // Blocking network I/O with sleeps, so it must run off the main thread. Worst case is
        // about 3 × (1.5 s connect + 1.5 s read) + 2 × 0.5 s ≈ 10 s.
        String probeUrl = getDeviceWifiProbeUrl();
        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(probeUrl);
                // The field is read once per attempt, and Network.openConnection routes the
                // request over that specific network rather than the default one.
                Network deviceNetwork = this.mDeviceWifiNetwork;
                connection = deviceNetwork != null
                        ? (HttpURLConnection) deviceNetwork.openConnection(url)
                        : (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                // Redirects are not followed, so a 3xx from the device counts as reachable by
                // itself.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "设备WiFi API探活返回码: " + responseCode + ", attempt=" + attempt + ", url=" + probeUrl);
                // Any HTTP status, including 404 or 500, proves the device answered.
                if (responseCode > 0) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "设备WiFi API探活失败，第" + attempt + "次: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (attempt < 3) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up without further attempts.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

}
