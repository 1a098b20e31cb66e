/*
 * Follows a horizontal drag on a row and translates its content child over the action child
 * beneath it, between 0 (closed) and minus the action width (open). onInterceptTouchEvent takes
 * the stream away from the children once tryStartSwipe accepts a mostly horizontal move past touch
 * slop in an allowed direction, or on a down outside the panel while open; onTouchEvent then
 * follows the finger and on release animates open if more than half is revealed, closed otherwise.
 * The static activeLayout lets one open row be closed when another row starts a swipe or opens.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 左滑露出操作区的行容器：第一个子视图为底层操作区，第二个子视图为可平移的内容。右滑或点击其它行时关闭。
 */
public class SwipeActionLayout extends FrameLayout {

    /**
     * The instance whose panel openPanel last opened; static, so shared by every instance in the
     * process, and only cleared by close on that same instance.
     */
    public static SwipeActionLayout activeLayout;

    /**
     * Set when a swipe is accepted and cleared on every down, up and cancel.
     */
    public static boolean gestureLocked;

    /**
     * Assigned in onFinishInflate; they stay null with fewer than two children, in which case
     * touch handling falls back to plain FrameLayout.
     */
    public View actionView;
    public View contentView;

    /**
     * Refreshed on each layout; it is zero before the first layout, which also disables swiping.
     */
    public int actionWidth;

    public float downX;
    public float downY;
    /**
     * Content translation at the down event, so a drag can continue from the open position.
     */
    public float startTranslation;

    public boolean swiping;
    public final int touchSlop;

    public SwipeActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Child order matters: FrameLayout draws child 0 first, so the action view sits beneath
        // the content.
        if (getChildCount() >= 2) {
            actionView = getChildAt(0);
            contentView = getChildAt(1);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (actionView != null) {
            actionWidth = actionView.getWidth();
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (contentView == null || actionWidth <= 0) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = contentView.getTranslationX();
                swiping = false;
                gestureLocked = false;
                // On down, intercepts only when already open and the touch lies left of the
                // revealed panel, so a tap on the shifted content reaches this layout and closes
                // it on up instead of clicking the content; touches on the panel reach its
                // buttons. With width 1080 and a 240 px panel, x below 840 is intercepted.
                return contentView != null
                        && contentView.getTranslationX() < 0
                        && ev.getX() < getWidth() - actionWidth;
            case MotionEvent.ACTION_MOVE:
                // Once tryStartSwipe accepts, returning true makes the child receive a cancel and
                // the remaining events arrive in onTouchEvent.
                return tryStartSwipe(ev);
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (contentView == null || actionWidth <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = contentView.getTranslationX();
                swiping = false;
                gestureLocked = false;
                // Returns true so the rest of the gesture is delivered here when no child consumed
                // the down.
                return true;

            case MotionEvent.ACTION_MOVE:
                tryStartSwipe(event);
                if (swiping) {
                    // Offset is the starting translation plus finger travel, clamped to
                    // [−actionWidth, 0]; starting open at −240 and moving right 100 px gives −140.
                    float offset = startTranslation + (event.getX() - downX);
                    float clamped = Math.max(-actionWidth, Math.min(offset, 0));
                    contentView.setTranslationX(clamped);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Opens only if past half the panel width: with 240 px, −130 opens and −100
                // closes. A tap that never became a swipe always closes.
                if (swiping && contentView.getTranslationX() < -actionWidth / 2f) {
                    openPanel();
                } else {
                    close();
                }
                swiping = false;
                gestureLocked = false;
                return true;
        }
        return true;
    }

    /**
     * Accepts a swipe only when horizontal travel exceeds touch slop and vertical travel, and only
     * a left drag from closed or a right drag from open. On acceptance it stops the parent from
     * intercepting, closes another open row and clears the content's pressed state.
     */
    public final boolean tryStartSwipe(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            boolean leftSwipeOpen = startTranslation >= 0 && dx < 0;
            boolean rightSwipeClose = startTranslation < 0 && dx > 0;
            if (leftSwipeOpen || rightSwipeClose) {
                swiping = true;
                gestureLocked = true;

                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                if (activeLayout != null && activeLayout != this) {
                    activeLayout.close();
                }

                contentView.setPressed(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes any other open row before claiming activeLayout, and cancels a running animation so
     * the 160 ms slide starts from the current position.
     */
    private void openPanel() {
        if (contentView == null) {
            return;
        }
        if (activeLayout != null && activeLayout != this) {
            activeLayout.close();
        }
        activeLayout = this;
        contentView.animate().cancel();
        contentView.animate().translationX(-actionWidth)
                .setDuration(160)
                .start();
    }

    /**
     * Releases activeLayout only if this instance holds it, then animates the content back to 0
     * over 160 ms.
     */
    public final void close() {
        if (contentView == null) {
            return;
        }
        if (activeLayout == this) {
            activeLayout = null;
        }
        contentView.animate().cancel();
        contentView.animate().translationX(0)
                .setDuration(160)
                .start();
    }
}
