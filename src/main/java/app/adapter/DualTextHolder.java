/*
 * Row holder with two text views; the constructor only passes the row on, so callers assign both.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DualTextHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView subtitle;

    public DualTextHolder(View view) {
        super(view);
    }
}
