/*
 * Records a timestamped trail of steps for one Bluetooth connection attempt at a time and, when
 * the attempt ends with a failure reason, builds and uploads a JSON diagnostic report. All state
 * is static and shared: the current RecognitionSession and the pending device name are guarded by
 * lock, and callers from any thread go through the same synchronized blocks. A session is opened
 * by beginSession or implicitly by setTarget, fed by step, and closed once by finishSession, which
 * hands failed sessions to diagExecutor for upload. Delayed checks on mainHandler capture a
 * specific session instance, so a later session does not replace the one they inspect.
 */
package com.pelverex.ai.service;

import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.BaseActivity;
import androidx.recyclerview.widget.TextHelpers;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.ExtensionFilenameFilter;
import com.pelverex.ai.NamedThreadFactory;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import compat.PermissionCompat;
import app.core.DiagnosticPackage;
import app.dispatch2.MessageTask;
import com.pelverex.ai.LogHelper;
import runners.SessionWatchdog;
import sorting.FileModifiedComparator;
import strings.StringConcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated; every method works on the shared session
 * under lock.
 */
public abstract class ConnectionDiagnostics {


    /**
     * Set by beginSession and read by finishSession when queuing an upload, so it is null until a
     * session has been begun from an activity.
     */
    public static volatile Context appContext;

    public static final SecureRandom random = new SecureRandom();

    /**
     * The single open session, or null; replaced, cleared and mutated only while holding lock.
     */
    public static RecognitionSession session;

    public static final Object lock = new Object();

    /**
     * Uploads run one at a time on this single thread, so reports from consecutive failures are
     * sent in queue order.
     */
    public static final ExecutorService diagExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A name reported before or apart from setTarget; setTarget consumes it when the scanned
     * device has no usable name.
     */
    public static String pendingDeviceName;

    /**
     * Always starts a fresh session, even if one is open: an unsaved previous session is only
     * logged and dropped, never uploaded.
     */
    public static void beginSession(BaseActivity activity, String source) {
        try {
            appContext = activity.getApplicationContext();
            RecognitionSession previous;

            synchronized (lock) {
                previous = session;
                session = new RecognitionSession(newSessionId(), source, System.currentTimeMillis());
            }

            if (previous != null && !previous.isSaved) {
                Log.d("ConnDiagLog", "丢弃上一段未收尾的会话: " + previous.key);
            }

            step("session.begin", "source=".concat(source));
            step("env", deviceInfo());
            // Must follow the assignment above, because scheduleTimeoutCheck binds the check to
            // whatever session is current at call time.
            scheduleTimeoutCheck();
        } catch (Exception ex) {
            TextHelpers.m(ex, new StringBuilder("beginSession 失败: "), "ConnDiagLog");
        }
    }

    /**
     * Keeps at most three matching files in dir, deleting the rest after sorting with
     * FileModifiedComparator; a null listing from an unreadable or missing directory is ignored.
     */
    public static void pruneOldReports(File dir) {
        File[] files = dir.listFiles(new ExtensionFilenameFilter(2));
        if (files == null) return;
        final int keep = 3;
        // Only the first three files after sorting are kept.
        if (files.length > keep) {
            Arrays.sort(files, new FileModifiedComparator(20));
            // With five files, indices 3 and 4 are deleted; a failed delete is only logged and the
            // loop continues.
            for (int i = keep; i < files.length; i++) {
                if (!files[i].delete()) {
                    Log.d("ConnDiagLog", "旧诊断日志删除失败: " + files[i].getName());
                }
            }
        }
    }

    /**
     * Null Build fields become empty text, giving a line like "model=X brand=Y android=13 sdk=33".
     */
    public static String deviceInfo() {
        StringBuilder sp = new StringBuilder();
        sp.append("model=").append(Build.MODEL != null ? Build.MODEL : "").append(" brand=").append(Build.BRAND != null ? Build.BRAND : "").append(" android=").append(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "").append(" sdk=").append(Build.VERSION.SDK_INT);
        return sp.toString();
    }

    /**
     * Writes json under the app's files directory in conn_diag, replacing any file of the same
     * name, then prunes old reports; every failure is logged and swallowed.
     */
    public static void saveToDisk(Context context, String fileName, String json) {
        if (context == null) return;
        try {
            File dir = new File(context.getFilesDir(), "conn_diag");
            if (!dir.exists() && !dir.mkdirs()) return;

            File file = new File(dir, fileName);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                w.write(json);
            }
            pruneOldReports(dir);
        } catch (Exception ex) {
            TextHelpers.m(ex, new StringBuilder("本地留档失败: "), "ConnDiagLog");
        }
    }

    /**
     * Appends one entry of {elapsed ms since session creation, tag, msg}; does nothing when no
     * session is open, and a null msg is stored as empty.
     */
    public static void step(String tag, String msg) {
        try {
            synchronized (lock) {
                if (session == null) return;
                long now = System.currentTimeMillis();
                long elapsed = now - session.createdAt;
                session.items.add(new String[]{String.valueOf(elapsed), tag, msg == null ? "" : msg});
                session.lastAccessAt = now;
                // Caps the trail at 600 entries by dropping the earliest, so long sessions keep
                // their most recent steps.
                if (session.items.size() > 600) session.items.remove(0);
                return;
            }
        } catch (Exception ex) {
            TextHelpers.m(ex, new StringBuilder("step 失败: "), "ConnDiagLog");
        }
    }

    /**
     * Pins the session so onHostPageDestroyed no longer discards it, and records the first success
     * time only once.
     */
    public static void onSuccessDialogShown() {
        RecognitionSession current;
        synchronized (lock) {
            current = session;
            if (current == null || current.isSaved) return;
            current.isPinned = true;
            if (current.updateTime == 0L) {
                current.updateTime = System.currentTimeMillis();
            }
        }
        step("result.success-dialog", "");
        // Waits until ten seconds after the first success plus 300 ms; for example, if updateTime
        // was set 4000 ms ago the delay is 6000 + 300 = 6300 ms, and an old updateTime gives just
        // 300 ms.
        long delayMs = Math.max(0L, (current.updateTime + 10000L) - System.currentTimeMillis());
        // The dispatcher gets the captured session instance, not the shared field, so a newer
        // session started meanwhile is not the one it receives.
        mainHandler.postDelayed(new TaskDispatcher(current, 1), delayMs + 300L);
    }

    /**
     * Attaches the connection target to the current session, opening an "auto" session if none
     * exists, and marks it as having attempted a connection.
     */
    public static void setTarget(BluetoothDevice device, int rssi) {
        try {
            String name = null;
            String address = null;
            try {
                if (device != null) name = device.getName();
                if (device != null) address = device.getAddress();
            } catch (SecurityException se) {
                name = "<no-permission>";
                address = "<no-permission>";
            }
            // The pending name is consumed here whether or not it is used, so it applies to at
            // most one target.
            if (isBlankName(name)) {
                synchronized (lock) {
                    if (!isBlankName(pendingDeviceName)) name = pendingDeviceName;
                    pendingDeviceName = null;
                }
            }
            boolean justStarted = false;
            synchronized (lock) {
                if (session == null) {
                    session = new RecognitionSession(newSessionId(), "auto", System.currentTimeMillis());
                    justStarted = true;
                }
                // hasSummary is what onHostPageDestroyed checks to decide that a connection was
                // attempted; title, summary and version later become the report's target name,
                // address and rssi.
                session.hasSummary = true;
                session.title = name;
                session.summary = address;
                session.version = rssi;
            }
            // Step logging and the timeout check happen outside the lock because step and
            // scheduleTimeoutCheck acquire it themselves.
            if (justStarted) {
                step("session.begin", "source=auto");
                scheduleTimeoutCheck();
            }
            String deviceName = (name == null || name.isEmpty()) ? "(扫不到名称)" : name;
            step("target", deviceName + " / " + address + " / rssi=" + rssi + " / kind=null");
        } catch (Exception ex) {
            TextHelpers.m(ex, new StringBuilder("setTarget 失败: "), "ConnDiagLog");
        }
    }

    /**
     * Tags an unsaved session with a classic timeout; the step is only logged when the tag was
     * actually applied.
     */
    public static void markClassicTimeout(String detail) {
        boolean applied = false;
        synchronized (lock) {
            if (session != null && !session.isSaved) {
                session.fileName = "classic_timeout";
                session.taskId = detail;
                applied = true;
            }
        }
        if (applied) step("pendingFailure", "classic_timeout | " + detail);
    }

    /**
     * Blank or placeholder names are ignored so a real name is never overwritten by one; a valid
     * name is both remembered for setTarget and applied to an open session.
     */
    public static void setDeviceName(String name) {
        if (isBlankName(name)) return;
        synchronized (lock) {
            pendingDeviceName = name;
            if (session != null && !session.isSaved) {
                session.title = name;
            }
        }
    }

    /**
     * Drops the session only when it is unpinned and never reached setTarget; otherwise it is left
     * for the connection flow to finish.
     */
    public static void onHostPageDestroyed() {
        RecognitionSession current;
        synchronized (lock) {
            current = session;
            if (current == null || current.isSaved || current.isPinned) return;
            if (!current.hasSummary) {
                // Marking it saved makes any later finishSession on this instance return early, so
                // nothing is uploaded for it.
                current.isSaved = true;
                session = null;
                Log.d("ConnDiagLog", "宿主页面销毁且未发起过连接，丢弃会话: " + current.key);
                return;
            }
        }
        LogHelper.logAppended(new StringBuilder("宿主页面销毁，但连接仍在进行，会话保留待收尾: "), current.key, "ConnDiagLog");
    }

    /**
     * Closes a session exactly once: a null pendingReason means success and nothing is uploaded,
     * any non-null reason queues an upload.
     */
    public static void finishSession(RecognitionSession current, String pendingReason, String pendingMsg) {
        boolean shouldUpload;
        synchronized (lock) {
            if (current.isSaved) return;
            current.isSaved = true;
            current.url = pendingReason;
            shouldUpload = pendingReason != null;
            // Only clears the shared field if it still points at this session, so a newer session
            // started meanwhile stays open.
            if (session == current) session = null;
        }

        if (pendingMsg != null) {
            String merged = StringConcat.concat(pendingReason, " | ", pendingMsg);
            synchronized (lock) {
                // Written directly to items rather than through step, because step targets the
                // shared session, which may already be null or a different one.
                current.items.add(new String[]{String.valueOf(System.currentTimeMillis() - current.createdAt), "result.fail", merged});
            }
        }

        if (!shouldUpload) {
            LogHelper.logAppended(new StringBuilder("连接成功，不上传诊断日志: "), current.key, "ConnDiagLog");
            return;
        }

        f_2.x(LogHelper.concatToBuilder("连接失败(", pendingReason, ")，准备上传诊断日志: ")
                , current.key, "ConnDiagLog");
        Context ctx = appContext;
        // The upload runs later on diagExecutor with the context captured now; if no session was
        // ever begun this context is null.
        diagExecutor.execute(new MessageTask(ctx, 27, current));
    }

    /**
     * Assembles the failure report as indented JSON plus a file name; each environment probe is
     * wrapped separately so one failing probe leaves the others in place.
     */
    public static DiagnosticPackage buildReport(Context context, RecognitionSession current) throws JSONException {
        JSONObject param = new JSONObject();
        param.put("schema", 1);

        JSONObject os = new JSONObject();
        os.put("brand", Build.BRAND != null ? Build.BRAND : "");
        os.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
        os.put("model", Build.MODEL != null ? Build.MODEL : "");
        os.put("device", Build.DEVICE != null ? Build.DEVICE : "");
        os.put("release", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        int sdk = Build.VERSION.SDK_INT;
        os.put("sdkInt", sdk);
        List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
        os.put("abis", new JSONArray(abis));
        os.put("locale", Locale.getDefault().toString());
        param.put("os", os);

        JSONObject app = new JSONObject();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app.put("versionName", pi.versionName != null ? pi.versionName : "");
            // Uses the long version code from API 28 on and the int field before it.
            long versionCode = sdk >= 28 ? pi.getLongVersionCode() : (long) pi.versionCode;
            app.put("versionCode", versionCode);
            app.put("firstInstallTime", pi.firstInstallTime);
        } catch (Exception ex) {
            app.put("versionName", "unknown");
        }
        param.put("app", app);

        String userid = "";
        String account = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(AppConstants.prefsName, 0);
            userid = sp.getString(AppConstants.userIdKey, "");
            if (userid == null) userid = "";
            // The account prefers the stored phone and falls back to the stored user name when the
            // phone is empty.
            account = sp.getString(AppConstants.userPhoneKey, "");
            if (account == null) account = "";
            if (account.isEmpty()) {
                account = sp.getString(AppConstants.userNameKey, "");
                if (account == null) account = "";
            }
        } catch (Exception ex) {
            TextHelpers.m(ex, new StringBuilder("读取用户信息失败: "), "ConnDiagLog");
        }

        String product;

        {
            int equipKind = -1;
            try {
                // Stays -1 if the lookup throws, which the switches below map to "unknown".
                equipKind = App.getInstance().getEquipmentKind();
            } catch (Exception ignored) {
            }
            // The product label comes first from keywords in the target name, checked in this
            // order, and only otherwise from equipKind; a title "zh-r7 pro" uppercases to "ZH-R7
            // PRO" and yields "glasses".
            String title = current.title;
            if (title != null && !title.isEmpty()) {
                String upper = title.toUpperCase(Locale.ROOT);
                if (upper.contains("G11-BOX")) {
                    product = "ai_earphone";
                } else if (upper.contains("ZH-R7") || upper.contains("HY-15")) {
                    product = "glasses";
                } else if (upper.contains("Z36") || upper.contains("Z32")) {
                    product = "recorder";
                } else if (upper.contains("AJBLE")) {
                    product = "humidifier";
                } else if (upper.contains("Y911")) {
                    product = "urine_analyzer";
                } else if (upper.contains("耳机")) {
                    product = "ai_earphone";
                } else if (upper.contains("护眼")) {
                    product = "eye_massager";
                } else if (upper.contains("茶水") || upper.contains("加湿") || upper.contains("水桶")) {
                    product = "humidifier";
                } else if (upper.contains("录音")) {
                    product = "recorder";
                } else if (upper.contains("血压")) {
                    product = "blood_pressure";
                } else if (upper.contains("眼镜")) {
                    product = "glasses";
                } else {
                    switch (equipKind) {
                        case 1:
                            product = "glasses";
                            break;
                        case 2:
                            product = "glasses2";
                            break;
                        case 3:
                            product = "humidifier";
                            break;
                        case 4:
                            product = "recorder";
                            break;
                        case 5:
                            product = "urine_analyzer";
                            break;
                        case 6:
                            product = "eye_massager";
                            break;
                        case 7:
                            product = "blood_pressure";
                            break;
                        case 8:
                            product = "ai_earphone";
                            break;
                        default:
                            product = "unknown";
                            break;
                    }
                }
            } else {
                // With no target name, the same equipKind mapping is used directly.
                switch (equipKind) {
                    case 1:
                        product = "glasses";
                        break;
                    case 2:
                        product = "glasses2";
                        break;
                    case 3:
                        product = "humidifier";
                        break;
                    case 4:
                        product = "recorder";
                        break;
                    case 5:
                        product = "urine_analyzer";
                        break;
                    case 6:
                        product = "eye_massager";
                        break;
                    case 7:
                        product = "blood_pressure";
                        break;
                    case 8:
                        product = "ai_earphone";
                        break;
                    default:
                        product = "unknown";
                        break;
                }
            }
        }
        JSONObject userObj = new JSONObject();
        userObj.put("userid", userid);
        userObj.put("account", account);
        userObj.put("product", product);
        param.put("user", userObj);

        JSONObject envObj = new JSONObject();
        try {
            JSONObject perms = new JSONObject();
            boolean scan;
            try {
                // A result of 0 means the permission is granted; any exception counts as not
                // granted.
                scan = PermissionCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
            } catch (Exception ex) {
                scan = false;
            }
            perms.put("scan", scan);
            boolean connect;
            try {
                connect = PermissionCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
            } catch (Exception ex) {
                connect = false;
            }
            perms.put("connect", connect);
            boolean location;
            try {
                location = PermissionCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            } catch (Exception ex) {
                location = false;
            }
            perms.put("location", location);
            envObj.put("perms", perms);
        } catch (Exception ignored) {
        }
        try {
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = btManager == null ? null : btManager.getAdapter();
            envObj.put("btEnabled", adapter != null && adapter.isEnabled());
            envObj.put("classicDiscovering", adapter != null && adapter.isDiscovering());
            Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
            // -1 marks that no adapter or bonded set was available, as distinct from zero bonded
            // devices.
            envObj.put("bondedCount", bonded == null ? -1 : bonded.size());
        } catch (Exception ignored) {
        }
        try {
            envObj.put("locationServiceOn", AppUtils.isLocationEnabled(context));
        } catch (Exception ignored) {
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String net = "unknown";
            if (cm != null) {
                android.net.Network active = cm.getActiveNetwork();
                // No active network is reported as "none"; a network without readable capabilities
                // stays "unknown".
                if (active == null) {
                    net = "none";
                } else {
                    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                    if (caps != null) {
                        // Transport codes 1, 0 and 3 are checked in that order, so a network with
                        // several transports is labelled by the first match.
                        net = caps.hasTransport(1) ? "wifi"
                                : caps.hasTransport(0) ? "cellular"
                                : caps.hasTransport(3) ? "ethernet" : "other";
                    }
                }
            }
            envObj.put("network", net);
        } catch (Exception ignored) {
        }
        param.put("env", envObj);

        JSONObject target = new JSONObject();
        target.put("name", current.title != null ? current.title : "");
        target.put("address", current.summary != null ? current.summary : "");
        target.put("rssi", current.version);
        target.put("equipKind", "");
        param.put("target", target);

        JSONObject result = new JSONObject();
        // The outcome is always "fail" here.
        result.put("outcome", "fail");
        result.put("source", current.type != null ? current.type : "");
        String failReason = current.url != null ? current.url : "unknown";
        result.put("reasonCode", failReason);
        // Measured when the report is built, not when the session ended, so queue delay adds to
        // it.
        long durationMs = System.currentTimeMillis() - current.createdAt;
        result.put("durationMs", durationMs);
        // -1 when no success dialog was ever shown; otherwise the ms from session start to the
        // first success.
        long connectedAtMs = current.updateTime == 0L ? -1L : (current.updateTime - current.createdAt);
        result.put("connectedAtMs", connectedAtMs);
        result.put("sawSuccessDialog", current.isPinned);
        result.put("dropAfterConnect", "drop_after_connect".equals(current.url));
        param.put("result", result);

        JSONArray stepsArray = new JSONArray();
        // Copied under lock since steps may still be appended; elapsed values were stored as
        // strings and are parsed back to numbers.
        synchronized (lock) {
            for (String[] item : (java.util.List<String[]>) current.items) {
                JSONObject step = new JSONObject();
                step.put("t", Integer.parseInt(item[0]));
                step.put("tag", item[1]);
                step.put("msg", DateFormats.sanitize(item[2]));
                stepsArray.put(step);
            }
        }
        param.put("steps", stepsArray);

        List<String> appLog = new ArrayList<>();
        // Reading stops after about 200 KB of characters or once two seconds have passed, both
        // checked after each line.
        long deadline = System.currentTimeMillis() + 2000L;
        Process proc = null;
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add("/system/bin/logcat");
            cmd.add("-d");
            cmd.add("-t");
            final int tailLines = 1200;
            cmd.add(String.valueOf(tailLines));
            cmd.add("-v");
            cmd.add("threadtime");
            // Limits the dump to this process's own log lines, the last 1200 of them in threadtime
            // format.
            cmd.add("--pid=" + android.os.Process.myPid());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            proc = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
            String line;
            int approxBytes = 0;
            while ((line = reader.readLine()) != null) {
                appLog.add(DateFormats.sanitize(line));
                approxBytes += line.length() + 1;
                if (approxBytes > 204800) break;
                if (System.currentTimeMillis() > deadline) break;
            }
        } catch (Exception ex) {
            Log.w("ConnDiagLog", "读取自身 logcat 失败，退化为内存缓冲: " + ex.getMessage());
        } finally {
            // The logcat process is destroyed whether reading finished, stopped early or failed.
            if (proc != null) proc.destroy();
        }
        // Falls back to the in-memory log buffer when logcat yields nothing.
        if (appLog.isEmpty()) {
            try {
                ArrayDeque<String> mem = DiagnosticLog.logBuffer;
                synchronized (DiagnosticLog.class) {
                    // Copies the shared buffer under the DiagnosticLog class monitor so it is not
                    // read while being modified.
                    appLog = new ArrayList<>(mem);
                }
            } catch (Exception ignored) {
            }
        }
        param.put("appLogTail", new JSONArray(appLog));

        // Undoes the escaped forward slashes that JSONObject writes, keeping paths readable.
        String jsonShort = param.toString(2).replace("\\/", "/");
        final int maxBytes = 400 * 1024;
        // If the text exceeds 409600 characters, the log tail is replaced by an empty array with a
        // truncation flag and the JSON is rebuilt.
        if (jsonShort.length() > maxBytes) {
            param.put("appLogTail", new JSONArray());
            param.put("appLogTailTruncated", true);
            jsonShort = param.toString(2).replace("\\/", "/");
        }

        Date date = new Date(current.createdAt);
        String timeStr = DateFormats.timeFormat.format(date);
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String androidVer = Build.VERSION.RELEASE;

        // Each part is passed through DateFormats.clip with its own length limit, joining time,
        // user, product, device, Android release, failure reason and session key.
        String fileName = ""
                + DateFormats.clip(15, timeStr) + "_"
                + DateFormats.clip(12, userid) + "_"
                + DateFormats.clip(24, account) + "_"
                + DateFormats.clip(20, product) + "_"
                + DateFormats.clip(12, brand) + "-"
                + DateFormats.clip(20, model) + "_Android"
                + DateFormats.clip(10, androidVer) + "_"
                + DateFormats.clip(24, current.url) + "_"
                + DateFormats.clip(8, current.key) + ".json";

        return new DiagnosticPackage(fileName, jsonShort);
    }

    /**
     * Binds a check 20 seconds ahead to the session current right now; with no session nothing is
     * scheduled.
     */
    public static void scheduleTimeoutCheck() {
        RecognitionSession target;
        synchronized (lock) {
            target = session;
        }
        if (target == null) return;
        mainHandler.postDelayed(new SessionWatchdog(target, 16), 20000L);
    }

    /**
     * Turns four random bytes into eight lowercase hex digits; masking with 0xF after the shift
     * strips sign extension, so byte 0xA3 gives "a3".
     */
    public static String newSessionId() {
        byte[] bytes = new byte[4];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(8);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static boolean isBlankName(String name) {
        // Treats null, whitespace-only and the placeholder "未知设备" (after trimming) as having no
        // name.
        return name == null || name.trim().isEmpty() || "未知设备".equals(name.trim());
    }

    /**
     * An anomaly seen after a connection succeeded (for example a drop soon after connecting) ends
     * the given session as a failure under that category, so its log is uploaded.
     */
    public static void reportAnomaly(RecognitionSession current, String category, String detail) {
        if (current == null) return;
        synchronized (lock) {
            current.items.add(new String[]{String.valueOf(System.currentTimeMillis() - current.createdAt), "anomaly." + category, detail == null ? "" : detail});
        }
        finishSession(current, category, detail);
    }

    /**
     * A null reason becomes "unknown", so sessions closed this way always take the upload path.
     */
    public static void endCurrentSession(String reason, String detail) {
        RecognitionSession current;
        synchronized (lock) {
            current = session;
        }
        if (current == null || current.isSaved) return;
        finishSession(current, reason == null ? "unknown" : reason, detail);
    }

}
