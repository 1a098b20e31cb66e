/*
 * Row holder with one text view, which callers assign after construction; the constructor only
 * stores the row.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SingleTextHolder extends RecyclerView.ViewHolder {
    public TextView text;

    public SingleTextHolder(View view) {
        super(view);
    }
}
