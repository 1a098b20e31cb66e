/*
 * Runnable that carries an Activity and a taskType. 0 opens device select, 1 opens wireless
 * settings, 2 shows a saved toast, and any other value recreates the activity. On API 28 and up,
 * recreation is a plain recreate. Below that, it tries a path through ActivityRecreateHelper's
 * reflected fields and methods, wrapped in a RecreateLifecycleCallbacks registration. Anything
 * missing or throwing falls back to recreate.
 */
package com.pelverex.ai.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import app.log.DispatchRunnable;
import recreate.ActivityRecreateHelper;
import recreate.RecreateCallbacks;

import java.lang.reflect.Method;

public final class ActivityTask implements Runnable {
    public final int taskType;
    public final Activity activity;

    public ActivityTask(Activity activity, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
    }

    @Override
    public void run() {
        final Activity self = activity;
        switch (taskType) {
            case 0:
                com.pelverex.ai.util.AppUtils.openDeviceSelect(self);
                break;
            case 1:
                try {
                    // Any exception from starting the wireless settings screen is swallowed.
                    self.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception ignored) {
                }
                break;
            case 2:
                // A finishing activity gets no toast. The recreate branch below checks the same
                // thing before doing anything.
                if (!self.isFinishing()) {
                    Toast.makeText(self, "资料已保存", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                if (!self.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        Class reflectedClass = ActivityRecreateHelper.reflectedClass;
                        self.recreate();
                    } else {
                        Class reflectedClass = ActivityRecreateHelper.reflectedClass;
                        boolean bv = sdk == 27;
                        Method method = ActivityRecreateHelper.relaunchMethod;
                        // 低版本通过反射重建，任一步失败则回退到 recreate()
                        if ((!bv || method != null)
                                && (ActivityRecreateHelper.stopMethod != null || ActivityRecreateHelper.stopMethodLegacy != null)) {
                            try {
                                // Both values are read from the activity through
                                // ActivityRecreateHelper's fields. A null from either one leads to
                                // the plain recreate below.
                                Object target = ActivityRecreateHelper.tokenField.get(self);
                                if (target != null) {
                                    Object token = ActivityRecreateHelper.mainThreadField.get(self);
                                    if (token != null) {
                                        Application app = self.getApplication();
                                        RecreateCallbacks callbacks = new RecreateCallbacks(self);
                                        // callbacks is registered before the relaunch. The
                                        // DispatchRunnables are posted to the main handler, not
                                        // run inline.
                                        app.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = ActivityRecreateHelper.mainHandler;
                                        handler.post(new DispatchRunnable(callbacks, false, target, 15));
                                        boolean bv2 = sdk == 27;
                                        try {
                                            if (bv2) {
                                                // On 27, relaunchMethod is invoked on token with
                                                // target and fixed arguments. Below 27, recreate is
                                                // called while callbacks is registered.
                                                method.invoke(token, target, null, null, 0, false, null, null, false, false);
                                            } else {
                                                self.recreate();
                                            }
                                        } finally {
                                            // This is in finally, so the second DispatchRunnable
                                            // is posted even if invoke throws.
                                            handler.post(new DispatchRunnable(app, false, callbacks, 16));
                                        }
                                        // This return is reached only on success. If invoke
                                        // throws, finally still posts, the outer catch swallows
                                        // the Throwable, and the plain recreate runs as well.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        self.recreate();
                    }
                }
                break;
        }
    }
}
