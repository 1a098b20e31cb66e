/*
 * Caches the child views of one list row so binding code can set text and images without repeated
 * lookups, and styles the strike-through text view once here.
 */
package app.adapter;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class ItemHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final TextView sizeView;
    public final TextView strikeView;
    public final TextView titleView;
    public final TextView dateView;

    public ItemHolder(View itemView) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.tv_title);
        this.iconView = itemView.findViewById(R.id.iv_collect);
        this.sizeView = itemView.findViewById(R.id.tv_name);
        this.strikeView = itemView.findViewById(R.id.tv_nobind);
        // The strike-through flag is ORed into the existing paint flags, so other flags stay set
        // and the style persists each time this holder is reused for another row.
        this.strikeView.setPaintFlags(this.strikeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.dateView = itemView.findViewById(R.id.tv_plate);
    }
}
