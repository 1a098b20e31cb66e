/*
 * Runnable that performs one of three settings-related actions on an activity, chosen by taskType.
 * 0 calls AppUtils.openDeviceSelect. 1 calls AppUtils.ensureNetworkConnected only when
 * AppUtils.isNetworkAvailable reports false. Any other value opens the system app-details settings
 * page for this app's package.
 */
package com.pelverex.ai.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

public final class AppSettingsTask implements Runnable {
    public final int taskType;
    public final AppCompatActivity activity;

    public AppSettingsTask(AppCompatActivity activity, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                com.pelverex.ai.util.AppUtils.openDeviceSelect(activity);
                break;
            case 1:
                if (!com.pelverex.ai.util.AppUtils.isNetworkAvailable(activity)) {
                    com.pelverex.ai.util.AppUtils.ensureNetworkConnected(activity);
                }
                break;
            default:
                try {
                    // The "package:" URI built from getPackageName targets this app. Any exception
                    // from startActivity, such as no activity handling the intent, is swallowed
                    // and nothing is shown.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
