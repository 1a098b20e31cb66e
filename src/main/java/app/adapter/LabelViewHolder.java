/*
 * Caches the titleText view of a label row so binding can set its text without searching the view
 * tree.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class LabelViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public LabelViewHolder(View itemView) {
        super(itemView);
        this.textView = itemView.findViewById(R.id.titleText);
    }
}
