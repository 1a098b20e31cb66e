/*
 * Caches a single text view, found once when the holder is built, so binding needs no lookup.
 */
package app.adapter;

import com.pelverex.ai.R;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public TextViewHolder(View itemView) {
        super(itemView);
        this.textView = itemView.findViewById(R.id.tv_text);
    }
}
