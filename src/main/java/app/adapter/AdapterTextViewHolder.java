/*
 * Keeps the single-line text view of a row and the VocabularyAdapter that created it, both set
 * once at construction.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class AdapterTextViewHolder extends RecyclerView.ViewHolder {
    public final VocabularyAdapter adapter;
    public final TextView textView;

    public AdapterTextViewHolder(VocabularyAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
        textView = (TextView) itemView.findViewById(R.id.singleLineText);
    }
}
