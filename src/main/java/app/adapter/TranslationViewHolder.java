/*
 * Holds the views of one translation-history row. The row's root view is itself the
 * SwipeActionLayout, so the layout used with this holder must have that type as its root, or the
 * cast fails.
 */
package app.adapter;

import com.pelverex.ai.R;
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
        this.nameText = (TextView) view.findViewById(R.id.tv_history_name);
        this.contentText = (TextView) view.findViewById(R.id.tv_subtitle);
        this.timeText = (TextView) view.findViewById(R.id.tv_history_time);
        this.statusText = (TextView) view.findViewById(R.id.tv_history_status);
        this.actionContainer = (FrameLayout) view.findViewById(R.id.fl_action_container);
        this.leftAction = (TextView) view.findViewById(R.id.btn_left_action);
        this.rightAction = (TextView) view.findViewById(R.id.btn_right_action);
    }
}
