/*
 * Draws swipe-to-delete feedback for a RecyclerView list in WaitPayActivity. While an item is
 * actively moved it is lifted above its neighbours and follows the finger offsets. A leftward
 * swipe paints a red strip with the 删除 label behind it. The activity is used only to read screen
 * density for the label margin.
 */
package com.pelverex.ai;

import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public final WaitPayActivity activity;

    public SwipeDeleteCallback(WaitPayActivity activity) {
        super(0, ItemTouchHelper.LEFT);
        this.activity = activity;
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    // 左滑到底即从购物车删除该行
    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        WaitPayActivity.removeProduct(activity, viewHolder.getAdapterPosition());
    }

    // 拖拽时动态提高item的elevation,使被拖动item始终覆盖在相邻item之上
    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // The tag doubles as a marker: the original elevation is stored in it on the first active
        // frame, so later frames skip the neighbour scan while the tag is set.
        if (isCurrentlyActive && itemView.getTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
            Float originalElevation = ViewCompat.getElevation(itemView);
            float maxElevation = 0f;
            int childCount = recyclerView.getChildCount();
            // Finds the highest elevation among the other visible children; for example,
            // neighbours at 2 and 4 give the moved item 5.
            for (int i = 0; i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                if (child != itemView) {
                    float childElevation = ViewCompat.getElevation(child);
                    if (childElevation > maxElevation) {
                        maxElevation = childElevation;
                    }
                }
            }
            ViewCompat.setElevation(itemView, maxElevation + 1f);
            itemView.setTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation, originalElevation);
        }
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);

        // 左滑时绘制红色删除背景和文字
        if (actionState == 1 && dX < 0) {
            View itemView2 = viewHolder.itemView;
            float itemHeight = itemView2.getHeight();

            float mX = itemView2.getRight() + dX;
            float mY = itemView2.getTop();
            float mX2 = itemView2.getRight();
            float mY2 = itemView2.getBottom();
            Paint paint = new Paint();

            paint.setColor(Color.RED);
            c.drawRect(new RectF(mX, mY, mX2, mY2), paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(70.0f);
            paint.setTextAlign(Paint.Align.RIGHT);

            // The label is right-aligned 20dp in from the right edge, and subtracting half of
            // ascent plus descent from the row's midpoint centres the text vertically.
            float textX = mX2 - (20.0f * activity.getResources().getDisplayMetrics().density);
            float descent = paint.descent();
            c.drawText("删除", textX, mY + (itemHeight / 2.0f) - ((paint.ascent() + descent) / 2.0f), paint);
        }
    }

}
