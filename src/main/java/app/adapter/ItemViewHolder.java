/*
 * The icon, title and subtitle fields start null; whoever creates this holder must assign them
 * before any binding code uses them.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
        
    }
