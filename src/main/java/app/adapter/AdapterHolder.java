/*
 * Wraps a row view with no cached children, keeping only the VocabularyAdapter that created it.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterHolder extends RecyclerView.ViewHolder {
    public final VocabularyAdapter adapter;

    public AdapterHolder(VocabularyAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
    }
}
