/*
 * Wraps a row view with no cached children, keeping only the PostDetailAdapter that created it.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m0_2;

public final class AdapterHolder extends m0_2 {
    public final PostDetailAdapter adapter;

    public AdapterHolder(PostDetailAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
    }
}
