/*
 * Row view holder for MultiTypeAdapter. It keeps a reference to its adapter and looks up an image
 * and five text views once at construction, so binding code can set them without repeated
 * findViewById calls.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder3 extends RecyclerView.ViewHolder {
    public final MultiTypeAdapter adapter;
    public final ImageView avatarView;
    public final TextView titleView;
    public final TextView messageView;
    public final TextView timeView;
    public final TextView iconView;
    public final TextView unreadView;

    public ItemViewHolder3(MultiTypeAdapter multiTypeAdapter, View view) {
        super(view);
        this.adapter = multiTypeAdapter;
        // The ids are fixed resource constants. If the inflated layout lacks one of them,
        // findViewById returns null and that field stays null.
        avatarView = view.findViewById(R.id.iv_avatar);
        titleView = view.findViewById(R.id.tv_conversation_title);
        messageView = view.findViewById(R.id.tv_product_title);
        timeView = view.findViewById(R.id.tv_conversation_time);
        iconView = view.findViewById(R.id.tv_subtitle);
        unreadView = view.findViewById(R.id.tv_unread_count);
    }
}
