/*
 * OkHttp callback for the version check. It reads the response body, parses it with Gson into
 * AppUpdateManager.AppVersionInfo, picks either a store-specific version entry or the generic one,
 * and compares its version code with localVersionCode. Every outcome goes to the main thread
 * through AppUpdateManager.postToMainThread. That is either an UpdateErrorToast with a code or, for a
 * newer remote version, a MultiTaskRunnable holding the version name, message, chosen URL and
 * generic URL. silent suppresses only the up-to-date toast; failures are reported either way.
 */
package com.pelverex.ai.util;

import android.util.Log;

import com.google.gson.Gson;
import com.pelverex.ai.MultiTaskRunnable;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class UpdateCheckCallback implements Callback {
    public final AppUpdateManager manager;
    public final int localVersionCode;
    public final boolean silent;

    public UpdateCheckCallback(AppUpdateManager manager, int localVersionCode, boolean silent) {
        this.manager = manager;
        this.localVersionCode = localVersionCode;
        this.silent = silent;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls this off the main thread, which is why the toast is posted instead of shown
        // directly.
        Log.e("AppUpdateManager", "Network error", e);
        Runnable r = new com.pelverex.ai.util.UpdateErrorToast(this, 0);
        com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // string() reads the whole body and may throw an IOException, which the catch below
            // reports as code 5.
            String body = response.body() != null ? response.body().string() : null;
            Log.d("AppUpdateManager", "Response body: " + body);

            if (body == null) {
                Runnable r = new com.pelverex.ai.util.UpdateErrorToast(this, 4);
                com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
                return;
            }

            // Malformed JSON throws and ends up as code 5. An empty body string makes Gson return
            // null, which gives code 3.
            com.pelverex.ai.util.AppUpdateManager.AppVersionInfo info = new Gson()
                    .fromJson(body, com.pelverex.ai.util.AppUpdateManager.AppVersionInfo.class);
            if (info == null) {
                Runnable r = new com.pelverex.ai.util.UpdateErrorToast(this, 3);
                com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
                return;
            }

            boolean isHuawei = com.pelverex.ai.util.AppUpdateManager.isHuawei();
            boolean isXiaomi = com.pelverex.ai.util.AppUpdateManager.isXiaomi();
            boolean isVivo = com.pelverex.ai.util.AppUpdateManager.isVivo();
            boolean isOppo = com.pelverex.ai.util.AppUpdateManager.isOppo();

            int remoteVersionCode;
            String remoteVersionName;
            String downloadUrl;
            String updateMessage;
            String backupUrl = info.downloadUrl;

            // Stores are tried in the order Huawei, Xiaomi, Vivo, OPPO. A store entry is used only
            // when its flag is true, its versionCode is above 0 and its URL is non-empty.
            // Otherwise the check falls through to the next store and finally to the generic
            // fields. Example: on a Xiaomi device with xiaomi_versionCode 0, the generic
            // versionCode and downloadUrl are used.
            if (isHuawei && info.huawei_versionCode > 0 && info.huawei_downloadUrl != null && !info.huawei_downloadUrl.isEmpty()) {
                remoteVersionCode = info.huawei_versionCode;
                remoteVersionName = info.huawei_versionName;
                downloadUrl = info.huawei_downloadUrl;
                updateMessage = info.huawei_updateMessage;
                Log.d("AppUpdateManager", "使用华为应用市场版本信息");
            } else if (isXiaomi && info.xiaomi_versionCode > 0 && info.xiaomi_downloadUrl != null && !info.xiaomi_downloadUrl.isEmpty()) {
                remoteVersionCode = info.xiaomi_versionCode;
                remoteVersionName = info.xiaomi_versionName;
                downloadUrl = info.xiaomi_downloadUrl;
                updateMessage = info.xiaomi_updateMessage;
                Log.d("AppUpdateManager", "使用小米应用商店版本信息");
            } else if (isVivo && info.vivo_versionCode > 0 && info.vivo_downloadUrl != null && !info.vivo_downloadUrl.isEmpty()) {
                remoteVersionCode = info.vivo_versionCode;
                remoteVersionName = info.vivo_versionName;
                downloadUrl = info.vivo_downloadUrl;
                updateMessage = info.vivo_updateMessage;
                Log.d("AppUpdateManager", "使用Vivo应用商店版本信息");
            } else if (isOppo && info.oppo_versionCode > 0 && info.oppo_downloadUrl != null && !info.oppo_downloadUrl.isEmpty()) {
                remoteVersionCode = info.oppo_versionCode;
                remoteVersionName = info.oppo_versionName;
                downloadUrl = info.oppo_downloadUrl;
                updateMessage = info.oppo_updateMessage;
                Log.d("AppUpdateManager", "使用OPPO应用商店版本信息");
            } else {
                // Only a null generic URL is rejected here; an empty string still passes to the
                // version comparison.
                if (backupUrl == null) {
                    Runnable r = new com.pelverex.ai.util.UpdateErrorToast(this, 1);
                    com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
                    return;
                }
                remoteVersionCode = info.versionCode;
                remoteVersionName = info.versionName;
                updateMessage = info.updateMessage;
                downloadUrl = backupUrl;
            }

            // The comparison is strict, so equal codes count as up to date. Example: with local 42
            // and remote 42, code 2 is sent unless silent. With remote 43, the update runnable is
            // posted.
            if (remoteVersionCode > localVersionCode) {
                Log.d("AppUpdateManager", "发现新版本: local=" + localVersionCode + ", remote=" + remoteVersionCode +
                        ", isHuawei=" + isHuawei + ", isXiaomi=" + isXiaomi +
                        ", isVivo=" + isVivo + ", isOppo=" + isOppo);
                // backupUrl is always the generic URL, even when a store URL was chosen, so the
                // receiver gets both.
                Runnable r = new MultiTaskRunnable(remoteVersionName, (Object) updateMessage, downloadUrl, backupUrl, 23);
                com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
            } else if (!silent) {
                Runnable r = new com.pelverex.ai.util.UpdateErrorToast(this, 2);
                com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
            }
        } catch (Exception e) {
            Log.e("AppUpdateManager", "Parse error", e);
            Runnable r = new com.pelverex.ai.util.UpdateErrorToast(this, 5);
            com.pelverex.ai.util.AppUpdateManager.postToMainThread(manager, r);
        }
    }
}
