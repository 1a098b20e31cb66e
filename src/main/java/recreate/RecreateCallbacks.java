/*
 * Lifecycle watcher registered while an activity is recreated through reflection (see
 * ActivityTask). It notes when the old instance starts and is destroyed; if it is destroyed without
 * having started, the next pause queues the stop the framework would otherwise skip. activity holds
 * the token of the activity being recreated, set from the main handler (DispatchRunnable 15).
 */
package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.log.DispatchRunnable;

public final class RecreateCallbacks implements Application.ActivityLifecycleCallbacks {
    public Object activity;
    public Activity recreating;
    public final int recreatingHashCode;
    public boolean started = false;
    public boolean destroyed = false;
    public boolean stopQueued = false;

    public RecreateCallbacks(Activity aboutToRecreate) {
        this.recreating = aboutToRecreate;
        this.recreatingHashCode = aboutToRecreate.hashCode();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (this.recreating == a) {
            this.started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
        if (this.destroyed && !this.stopQueued && !this.started && queueOnStop(this.activity, this.recreatingHashCode, a)) {
            this.stopQueued = true;
            this.activity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (this.recreating == a) {
            this.recreating = null;
            this.destroyed = true;
        }
    }

    /** Posts the reflective stop (DispatchRunnable 17) when a is the instance being recreated. */
    private static boolean queueOnStop(Object token, int hashCode, Activity a) {
        try {
            Object current = ActivityRecreateHelper.tokenField.get(a);
            if (current != token || a.hashCode() != hashCode) {
                return false;
            }
            Object activityThread = ActivityRecreateHelper.mainThreadField.get(a);
            ActivityRecreateHelper.mainHandler.postAtFrontOfQueue(new DispatchRunnable(activityThread, false, current, 17));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
