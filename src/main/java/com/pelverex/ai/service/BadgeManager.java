/*
 * The red dot of pending friend requests: the count last fetched from the server and the dot views
 * that are attached now. refreshFriendRequestBadge fetches the count on a worker thread (at most
 * once a minute unless forced) through TaskDispatcher kind 3, which calls setBadgeCount.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BadgeManager {
    /** 两次自动刷新之间至少间隔的毫秒数。 */
    public static final long REFRESH_INTERVAL_MS = 60_000L;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 当前挂在窗口上的红点视图。 */
    public static final Set<View> badgeViews = new CopyOnWriteArraySet<>();

    public static volatile int badgeCount;

    public static volatile long lastFetchTime;

    public static volatile boolean isFetching;

    private BadgeManager() {
    }

    /** 拉取好友申请数；force 为 false 时一分钟内只拉一次。 */
    public static void refreshFriendRequestBadge(boolean force) {
        if (isFetching) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - lastFetchTime < REFRESH_INTERVAL_MS) {
            return;
        }
        App app = App.getInstance();
        String itsid = app != null ? app.getItsid() : null;
        if (itsid == null || itsid.isEmpty()) {
            return;
        }
        isFetching = true;
        lastFetchTime = now;
        new Thread(new TaskDispatcher(itsid, 3), "FriendRequestBadge").start();
    }

    /** 记下申请数，在主线程里显示或隐藏所有红点。 */
    public static void setBadgeCount(int count) {
        badgeCount = count;
        mainHandler.post(() -> {
            for (View view : badgeViews) {
                view.setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public static void hideAllBadges() {
        for (View view : badgeViews) {
            view.setVisibility(View.GONE);
        }
    }
}
