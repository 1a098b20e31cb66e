/*
 * Touch listener shared by three chat-style screens; the mode decides which activity type the
 * stored target is cast to. Mode 0 keeps CombinedResultActivity's scroll view from taking over a
 * gesture while a finger is down, and the other modes hide the soft keyboard on any touch. Every
 * branch returns false, so the touched view still handles the event itself.
 */
package com.pelverex.ai;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public final class WebViewTouchListener implements View.OnTouchListener {
    public final int mode;
    public final AppCompatActivity target;

    public WebViewTouchListener(AppCompatActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        AppCompatActivity a = this.target;
        switch (this.mode) {
            case 0:
                // Each cast assumes the mode matches the activity that was passed in; a mismatch
                // throws ClassCastException on the first touch.
                CombinedResultActivity c = (CombinedResultActivity) a;
                // Interception is blocked on ACTION_DOWN and allowed again on ACTION_UP or
                // ACTION_CANCEL, so the touched child keeps the whole gesture inside the outer
                // scroll view. MOVE events leave the flag unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) c.scrollView.requestDisallowInterceptTouchEvent(true);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) c.scrollView.requestDisallowInterceptTouchEvent(false);
                return false;
            case 1:
                CustomerServiceActivity s = (CustomerServiceActivity) a;
                InputMethodManager h = (InputMethodManager) s.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The input field's window token tells the input service which window's keyboard
                // to close; the null check covers a missing service.
                if (h != null) h.hideSoftInputFromWindow(s.inputField.getWindowToken(), 0);
                return false;
            default:
                YueyueChatActivity y = (YueyueChatActivity) a;
                InputMethodManager m = (InputMethodManager) y.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (m != null) m.hideSoftInputFromWindow(y.inputEditText.getWindowToken(), 0);
                return false;
        }
    }
}
