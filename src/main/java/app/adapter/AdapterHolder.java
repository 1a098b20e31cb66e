/*
 * Wraps a row view with no cached children, keeping only the PostDetailAdapter that created it.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterHolder extends RecyclerView.ViewHolder {
    public final PostDetailAdapter adapter;

    public AdapterHolder(PostDetailAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
    }
}
