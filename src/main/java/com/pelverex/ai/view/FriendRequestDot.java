/*
 * Keeps a small badge view placed just below and right of the add_friend_arrow sibling in the same
 * parent. The view registers itself in BadgeManager.badgeViews while attached and removes itself
 * on detach. On each attach it starts hidden and posts a TaskDispatcher built with code 15.
 * alignToAnchor runs after every layout pass, so the dot follows the anchor when the parent
 * re-lays out.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelverex.ai.R;
import com.pelverex.ai.service.BadgeManager;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.util.DefaultValues;

public class FriendRequestDot extends View {
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    public FriendRequestDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until the parent and the anchor both have a non-zero width. Otherwise the dot's
     * horizontal center goes 11 dp right of the anchor's center and its top goes 14 dp below the
     * anchor's top; at density 3 those offsets are 33 px and 42 px.
     */
    public final void alignToAnchor() {
        if (!(getParent() instanceof View)) return;
        View parent = (View) getParent();
        if (parent.getWidth() == 0) return;

        View anchor = parent.findViewById(R.id.add_friend_arrow);
        if (anchor == null || anchor.getWidth() == 0) return;

        float anchorCenterX = anchor.getX() + anchor.getWidth() / 2f;
        float anchorTopY = anchor.getY();

        float dotOffsetX = 11 * getResources().getDisplayMetrics().density;
        float dotOffsetY = 14 * getResources().getDisplayMetrics().density;

        float targetX = anchorCenterX + dotOffsetX - getWidth() / 2f;
        float targetY = anchorTopY + dotOffsetY;

        setX(targetX);
        setY(targetY);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        BadgeManager.badgeViews.add(this);

        if (BadgeManager.badgeCount > 0) {
            getContext();
            int flag = DefaultValues.DEFAULT_VALUE;
        }

        // Hidden on every attach, whatever the badge count.
        setVisibility(View.GONE);
        post(new TaskDispatcher(this, 15));
    }

    @Override
    public final void onDetachedFromWindow() {
        BadgeManager.badgeViews.remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        alignToAnchor();
    }
}
