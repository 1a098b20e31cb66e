/*
 * Holds two text views that callers assign after construction; the constructor only passes the
 * item view to its parent.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView subtitleView;

    public SimpleViewHolder(View view) {
        super(view);
    }
}
