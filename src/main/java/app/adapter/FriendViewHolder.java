/*
 * Finds a friend-request row's name, id and accept/reject views once by id, so binding and
 * FriendClickListener can enable or disable both buttons directly.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

/**
 * 好友申请列表项：昵称/ID + 接受/拒绝按钮
 */
public final class FriendViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView idView;
        public final TextView acceptButton;
        public final TextView rejectButton;

        public FriendViewHolder(View itemView) {
            super(itemView);
            // Name and id reuse the titleView and subtitleView ids that MessageViewHolder also
            // looks up.
            nameView = itemView.findViewById(R.id.titleView);
            idView = itemView.findViewById(R.id.subtitleView);
            acceptButton = itemView.findViewById(R.id.acceptButton);
            rejectButton = itemView.findViewById(R.id.rejectButton);
        }
    }
