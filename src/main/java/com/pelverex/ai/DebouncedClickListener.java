/*
 * Wraps another click listener and forwards a click only when at least 800 ms have passed since
 * the last forwarded one. Dropped clicks do not move the timestamp, so clicks at 0, 500 and 900 ms
 * forward the first and the last.
 */
package com.pelverex.ai;

import android.view.View;

/**
 * 防抖点击监听器 - 防止快速连续点击
 */
public final class DebouncedClickListener implements View.OnClickListener {
    
    public final View.OnClickListener delegate;
    public long lastClickTime = 0;

    public DebouncedClickListener(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastClickTime < 800L) {
            // 点击太频繁，忽略
            return;
        }
        this.lastClickTime = currentTime;
        this.delegate.onClick(v);
    }
}
