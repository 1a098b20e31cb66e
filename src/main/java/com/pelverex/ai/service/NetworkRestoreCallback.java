/*
 * Default-network callback that ConnLogUploader registers once: whenever a network becomes
 * available again, the pending connection logs are queued for upload on the uploader's executor.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

public final class NetworkRestoreCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        Context ctx = ConnLogUploader.appContext;
        if (ctx != null) {
            Log.d("ConnLogUploader", "网络恢复，补传待上传诊断日志");
            ConnLogUploader.executor.execute(new androidx.appcompat.app.BackgroundJob(ctx, 3));
        }
    }
}
