/*
 * Holds the views of one translation-history row. The row's root view is itself the
 * SwipeActionLayout, so the layout used with this holder must have that type as its root, or the
 * cast fails.
 */
package app.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.view.SwipeActionLayout;

public final class TranslationViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout actionContainer;
    public final TextView contentText;
    public final TextView leftAction;
    public final TextView nameText;
    public final TextView rightAction;
    public final SwipeActionLayout swipeLayout;
    public final TextView timeText;
    public final TextView statusText;

    public TranslationViewHolder(View view) {
        super(view);
        this.swipeLayout = (SwipeActionLayout) view;
        this.nameText = (TextView) view.findViewById(2131363473);
        this.contentText = (TextView) view.findViewById(2131363670);
        this.timeText = (TextView) view.findViewById(2131363650);
        this.statusText = (TextView) view.findViewById(2131363679);
        this.actionContainer = (FrameLayout) view.findViewById(2131362085);
        this.leftAction = (TextView) view.findViewById(2131362180);
        this.rightAction = (TextView) view.findViewById(2131362181);
    }
}
