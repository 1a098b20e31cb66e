/*
 * Looks up a row's title, subtitle and two image views once by id, so binding code such as
 * MultiTypeAdapter type 0 can set them directly on each bind.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

/**
 * 好友列表项：昵称/ID + 两个操作按钮
 */
public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;
    public final ImageView actionView;

    public MessageViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.titleView); // 对应 Friend.getName()
        subtitleView = view.findViewById(R.id.subtitleView); // 对应 ID: Friend.getUserid()
        iconView = view.findViewById(R.id.iconView);
        actionView = view.findViewById(R.id.actionView);
        
        // The container is found here, but no field keeps it.
        LinearLayout contentContainer = view.findViewById(R.id.contentContainer);
    }
}
