/*
 * Reacts to activity lifecycle events for one of two owners, chosen by kind. With kind 0 it tracks
 * the App's resumed activity, refreshes the friend-request badge, adjusts two views and shows a
 * queued kick-out dialog. With any other kind it maintains a MusicShareManager's collection of
 * started activities and schedules its timeout task. owner is cast to App or to MusicShareManager
 * according to kind, so the kind must match the object passed in.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.R;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.callbacks.BackgroundTask;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    public final int kind;
    public final Object owner;

    public ActivityLifecycleListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int kind = this.kind;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int kind = this.kind;
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        switch (kind) {
            case 0:
                App app = (App) owner;
                // The record is cleared only when the paused activity is the one stored. A pause
                // that arrives after another activity has resumed therefore leaves the newer
                // record in place.
                if (App.peekResumedActivity(app) == activity) {
                    App.setResumedActivity(app, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        switch (kind) {
            case 0:
                App app = (App) owner;
                App.setResumedActivity(app, activity);
                BadgeManager.refreshFriendRequestBadge(false);
                // Both lookups are skipped for a null or finishing activity. setVisibility(8)
                // hides the first view (GONE), and setVisibility(0) shows the second (VISIBLE).
                if (activity != null && !activity.isFinishing()) {
                    View badgeView = activity.findViewById(R.id.tab4);
                    if (badgeView != null) {
                        badgeView.setVisibility(View.GONE);
                        // The BackgroundTask with code 11 is posted on BadgeManager's handler only
                        // when the first view exists.
                        BadgeManager.mainHandler.post(new BackgroundTask(11));
                    }
                }
                if (activity != null && !activity.isFinishing()) {
                    View view = activity.findViewById(R.id.resume_visible_view);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                // The pending reason is cleared before the dialog is shown, so a later resume does
                // not show the same dialog again.
                if (App.peekPendingKickReason(app) != null) {
                    String pendingKickReason = App.peekPendingKickReason(app);
                    App.clearPendingKickReason(app);
                    Log.d("App", "Activity resumed，弹出待处理踢下线通知: " + pendingKickReason);
                    App.callShowKickedOutDialog(app, pendingKickReason);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        switch (kind) {
            case 0:
                break;
            default:
                MusicShareManager musicShareManager = (MusicShareManager) owner;
                // Emptiness is checked before the add. The timeout is therefore scheduled only
                // when the collection goes from empty to non-empty and pendingStartTime is
                // positive.
                boolean zIsEmpty = musicShareManager.observedActivities.isEmpty();
                musicShareManager.observedActivities.add(activity);
                if (zIsEmpty && musicShareManager.pendingStartTime > 0) {
                    // pendingRequestId takes the current shareGeneration. removeCallbacks runs
                    // before postDelayed, so the retry task is queued at most once, 5000 ms from
                    // now.
                    musicShareManager.pendingRequestId = musicShareManager.shareGeneration;
                    Handler handler = musicShareManager.mainHandler;
                    MusicShareTimeoutTask musicShareTimeoutTask = musicShareManager.activityCheckTask;
                    handler.removeCallbacks(musicShareTimeoutTask);
                    handler.postDelayed(musicShareTimeoutTask, 5000L);
                }
                break;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        switch (kind) {
            case 0:
                break;
            default:
                ((MusicShareManager) owner).observedActivities.remove(activity);
                break;
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        switch (kind) {
            case 0:
                App app = (App) owner;
                // Uses the same check as on pause, so destroying an older activity leaves the
                // current record alone.
                if (App.peekResumedActivity(app) == activity) {
                    App.setResumedActivity(app, null);
                }
                break;
            default:
                ((MusicShareManager) owner).observedActivities.remove(activity);
                break;
        }
    }
}
