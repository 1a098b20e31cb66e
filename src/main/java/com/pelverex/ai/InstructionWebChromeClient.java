/*
 * Lets the instruction page's WebView enter and leave fullscreen by moving the view the WebView
 * supplies into the activity's fullscreen container. The activity's customView and
 * customViewCallback fields record whether fullscreen is active, and they are reached through the
 * activity's static getters and setters. Show and hide must leave those fields and the visibility
 * of webDetail and the container consistent, or a later show will be refused.
 */
package com.pelverex.ai;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public final class InstructionWebChromeClient extends WebChromeClient {
    public final InstructionListActivity activity;

    public InstructionWebChromeClient(InstructionListActivity instructionListActivity) {
        this.activity = instructionListActivity;
    }

    @Override
    public final void onHideCustomView() {
        InstructionListActivity instructionListActivity = this.activity;
        // Nothing to undo if no custom view is showing.
        if (instructionListActivity.customView == null) {
            return;
        }
        if (instructionListActivity.fullscreenContainer != null) {
            instructionListActivity.fullscreenContainer.setVisibility(View.GONE);
            // The container is hidden and the custom view taken out of it, so a later show starts
            // from an empty container.
            instructionListActivity.fullscreenContainer.removeView(instructionListActivity.customView);
        }
        instructionListActivity.customView = null;
        if (instructionListActivity.customViewCallback != null) {
            // The WebView is told that fullscreen has ended, and the stored callback is cleared so
            // it is not called twice.
            instructionListActivity.customViewCallback.onCustomViewHidden();
            instructionListActivity.customViewCallback = null;
        }
        instructionListActivity.webDetail.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        InstructionListActivity instructionListActivity = this.activity;
        // Only one fullscreen view at a time; refuse otherwise
        if (instructionListActivity.fullscreenContainer == null || instructionListActivity.customView != null) {
            // Even when the view is refused, the callback is told it was hidden, so the WebView
            // does not stay in a fullscreen state with nothing on screen.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }
            return;
        }
        instructionListActivity.customView = view;
        instructionListActivity.customViewCallback = customViewCallback;
        instructionListActivity.fullscreenContainer.setVisibility(View.VISIBLE);
        // The custom view fills the container, since both layout sizes are match_parent, and the
        // normal page view is hidden with GONE.
        instructionListActivity.fullscreenContainer.addView(instructionListActivity.customView, new FrameLayout.LayoutParams(-1, -1));
        instructionListActivity.webDetail.setVisibility(View.GONE);
    }
}
