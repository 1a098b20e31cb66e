/*
 * Keeps the single-line text view of a row and the PostDetailAdapter that created it, both set
 * once at construction.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class AdapterTextViewHolder extends RecyclerView.ViewHolder {
    public final PostDetailAdapter adapter;
    public final TextView textView;

    public AdapterTextViewHolder(PostDetailAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
        textView = (TextView) itemView.findViewById(R.id.singleLineText);
    }
}
