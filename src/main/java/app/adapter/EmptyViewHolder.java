/*
 * Holds a row view that needs no child lookups.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m0_2;

public final class EmptyViewHolder extends m0_2 {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
