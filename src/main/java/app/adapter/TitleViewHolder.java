/*
 * Holds a single title text view that the caller assigns after construction, rather than looking
 * it up here.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;

    public TitleViewHolder(View view) {
        super(view);
    }
}
