/*
 * Holds one text view of a VocabularyAdapter row together with that adapter.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class CenteredWordViewHolder extends RecyclerView.ViewHolder {
    public final VocabularyAdapter adapter;
    public final TextView centeredText;

    public CenteredWordViewHolder(VocabularyAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
        centeredText = (TextView) itemView.findViewById(2131363432);
        // Gravity is set in code, overriding whatever the layout declares.
        centeredText.setGravity(17);
    }
}
