/*
 * Row holder with title, subtitle, icon and thumbnail views; the constructor only stores the row,
 * so callers assign these fields.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MediaMessageHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView subtitle;
    public ImageView icon;
    public ImageView thumbnail;

    public MediaMessageHolder(View view) {
        super(view);
    }
}
