/*
 * Checks a remote endpoint for a newer app build and, through a confirm dialog, sends the user to
 * a store page or download link. startAutoCheckUpdate runs at most once per process and
 * startCheckUpdate runs every time; both store the activity in a static field and call
 * checkUpdateApp, which reads the local version and enqueues an asynchronous request whose reply
 * goes to UpdateCheckCallback. UI work goes through runOnMainThread, and release stops that path,
 * cancels the request and drops the context.
 */
package com.pelverex.ai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 应用更新管理类
 * 负责检查应用版本更新并提供相应的UI提示
 */
public class AppUpdateManager {
    private static final String API_URL = "https://www.update-server.example/jy/go/phone.aspx?mbid=11306&ituid=116";
    private static final String FALLBACK_UPDATE_URL = "https://www.update-server.example/jy/download.html";

    private static final String TAG = "AppUpdateManager";

    /**
     * Set by release; once true, runOnMainThread drops every action.
     */
    private volatile boolean mReleased = false;
    /**
     * Static, so a second manager in the same process still skips the automatic check.
     */
    private static volatile boolean sAutoCheckDone = false;
    private Context mContext;
    private ExecutorService mExecutorService;
    private Handler mMainHandler;
    /**
     * Shared by all instances; each start method overwrites it, and getActivity returns the latest
     * one.
     */
    private static Activity activity;

    private Call mCurrentCall;

    public AppUpdateManager(Context context) {
        mContext = context.getApplicationContext();
        mExecutorService = Executors.newSingleThreadExecutor();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 释放资源
     */
    public void release() {
        // Order of release: mark released, cancel the request, stop the executor, drop queued
        // main-thread work, then null the context so showToast returns early.
        mReleased = true;
        if (mCurrentCall != null) {
            mCurrentCall.cancel();
        }

        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }

        mMainHandler.removeCallbacksAndMessages(null);
        mContext = null;
        activity = null;
    }

    /**
     * 自动后台+弹窗检查更新
     */
    public void startAutoCheckUpdate(Activity activity) {
        if (sAutoCheckDone) {
            Log.d(TAG, "自动更新检查已执行过，跳过");
            return;
        }
        // The flag is set before the request is made, so even a failed check counts as the one
        // automatic attempt.
        sAutoCheckDone = true;
        this.activity = activity;
        checkUpdateApp(true);
    }

    /**
     * 手动检查更新
     */
    public void startCheckUpdate(Activity activity) {
        this.activity = activity;
        checkUpdateApp(false);
    }

    /**
     * 检查应用更新
     */
    private void checkUpdateApp(boolean isAutoCheck) {
        String localVersion = getLocalAppVersion();
        int localVersionCode = getLocalVersionCode();
        // Either value missing aborts with a toast; -1 is the failure value from
        // getLocalVersionCode.
        if (localVersion == null || localVersionCode == -1) {
            runOnMainThread(() -> showToast("获取本地版本信息失败"));
            return;
        }
        // A new client is built for each check, the call is kept so release can cancel it, and
        // only the local versionCode is handed to the callback.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(API_URL).build();
        mCurrentCall = client.newCall(request);
        mCurrentCall.enqueue(new UpdateCheckCallback(this, localVersionCode, isAutoCheck));
    }

    /**
     * 比较版本号
     */
    private int compareVersion(String localVersion, String remoteVersion) {
        // Compares dot-separated numeric parts and pads the shorter version with zeros: "1.2" vs
        // "1.2.1" compares 2 with 2, then 0 with 1, and returns -1, while "1.10" vs "1.9" returns
        // 1 because parts compare as integers. A non-numeric part throws NumberFormatException.
        if (localVersion == null || remoteVersion == null) throw new IllegalArgumentException("版本号不能为空");
        String[] localArr = localVersion.split("\\.");
        String[] remoteArr = remoteVersion.split("\\.");
        int maxLength = Math.max(localArr.length, remoteArr.length);
        for (int i = 0; i < maxLength; i++) {
            int localNum = i < localArr.length ? Integer.parseInt(localArr[i]) : 0;
            int remoteNum = i < remoteArr.length ? Integer.parseInt(remoteArr[i]) : 0;
            if (localNum < remoteNum) return -1;
            if (localNum > remoteNum) return 1;
        }
        return 0;
    }

    /**
     * 获取本地应用版本号
     */
    private String getLocalAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 获取本地应用versionCode
     */
    private int getLocalVersionCode() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // From API 28 the long version code is cast to int, which keeps only its low 32 bits;
            // older releases read the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void runOnMainThread(Runnable action) {
        if (mReleased) return;
        // On the main thread the action runs at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mMainHandler.post(action);
        }
    }

    private void showToast(String message) {
        Context context = mContext;
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // 判断设备是否是华为设备
    private static boolean isHuaweiDevice() {
        // Exact, case-insensitive match on Build.MANUFACTURER; the four device checks differ only
        // in the name they compare.
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.equalsIgnoreCase("HUAWEI");
    }

    // 判断设备是否是OPPO设备
    private static boolean isOppoDevice() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.equalsIgnoreCase("OPPO");
    }

    // 判断设备是否是VIVO设备
    private static boolean isVivoDevice() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.equalsIgnoreCase("VIVO");
    }

    // 判断设备是否是小米设备
    private static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.equalsIgnoreCase("XIAOMI");
    }


    // 公共类，用于存储版本信息
    public static class AppVersionInfo {
        public int versionCode;
        public String versionName;
        public String updateMessage;
        public String downloadUrl;

        public int huawei_versionCode;
        public String huawei_versionName;
        public String huawei_updateMessage;
        public String huawei_downloadUrl;

        public int oppo_versionCode;
        public String oppo_versionName;
        public String oppo_updateMessage;
        public String oppo_downloadUrl;

        public int vivo_versionCode;
        public String vivo_versionName;
        public String vivo_updateMessage;
        public String vivo_downloadUrl;

        public int xiaomi_versionCode;
        public String xiaomi_versionName;
        public String xiaomi_updateMessage;
        public String xiaomi_downloadUrl;
    }

    /**
     * 显示更新提示
     */
    public static void showUpdate(Activity context, String versionName, String updateMessage, String fallbackUrl, String downloadUrl) {
        // Argument order differs: the fallback URL comes before the download URL here, but after
        // it in openInAppStore.
        showUpdateDialog(context, versionName, updateMessage, fallbackUrl, downloadUrl);
    }

    private static void showUpdateDialog(Activity context, String versionName, String updateMessage,
                                         String fallbackUrl, String downloadUrl) {
        // A finishing or destroyed activity cannot host a dialog, so the prompt is skipped.
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            Log.d(TAG, "跳过更新弹窗：Activity 已销毁");
            return;
        }

        String message = updateMessage == null || updateMessage.trim().isEmpty()
                ? "建议更新以获得最新功能和修复。"
                : updateMessage;

        // The positive button opens the store or link, and the negative button is given no action.
        AppUtils.showConfirmDialog(
                context,
                resetPayState.TextTruncator.concat("发现新版本 v", versionName),
                message,
                "立即更新",
                () -> openInAppStore(context, downloadUrl, fallbackUrl),
                "稍后再说",
                null);
    }

    /** 无下载地址时的更新弹窗：按钮打开通用下载页 */
    public static void showUpdateDialog(Activity context, String versionName, String updateMessage) {
        showUpdateDialog(context, versionName, updateMessage, FALLBACK_UPDATE_URL, FALLBACK_UPDATE_URL);
    }

    /** Static bridge for posted tasks: runs a manual update check on the given manager. */
    public static void runUpdate(AppUpdateManager manager) {
        manager.checkUpdateApp(false);
    }

    // 获取当前 Activity
    public static Activity getActivity() {
        return activity;
    }

    /**
     * These static bridges let code outside this class use the private main-thread, toast and
     * device helpers.
     */
    public static void postToMainThread(AppUpdateManager manager, Runnable runnable) {
        manager.runOnMainThread(runnable);
    }

    public static void showMessage(AppUpdateManager manager, String message) {
        manager.showToast(message);
    }

    public static boolean isHuawei() {
        return isHuaweiDevice();
    }

    public static boolean isOppo() {
        return isOppoDevice();
    }

    public static boolean isVivo() {
        return isVivoDevice();
    }

    public static boolean isXiaomi() {
        return isXiaomiDevice();
    }

    private static void openInAppStore(Activity context, String downloadUrl, String fallbackTarget) {
        try {
            context.getPackageName();
            Intent intent;
            // On the four matched manufacturers the download URL is first checked for a handling
            // activity and, if none resolves, replaced by the given fallback or else the fixed
            // fallback page; other devices open the download URL without that check.
            if (isHuaweiDevice() || isXiaomiDevice() || isVivoDevice() || isOppoDevice()) {
                Log.d(TAG, "打开应用市场: " + downloadUrl);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    String fallback = fallbackTarget != null ? fallbackTarget : FALLBACK_UPDATE_URL;
                    Log.d(TAG, "应用市场不可用，fallback 到: " + fallback);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                }
            } else {
                Log.d(TAG, "其他设备，直接用 downloadUrl 下载: " + downloadUrl);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            }
            // NEW_TASK lets the view intent start its own task; if starting fails, for example
            // because no activity handles the URI, the exception is caught and a toast is shown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open app store", e);
            Toast.makeText(context, "无法打开应用商店", Toast.LENGTH_SHORT).show();
        }
    }
}
