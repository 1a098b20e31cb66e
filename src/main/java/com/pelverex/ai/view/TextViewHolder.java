/*
 * Row holder that passes its view to RecyclerView.ViewHolder and exposes a textView field, which starts null and must
 * be set by the caller.
 */
package com.pelverex.ai.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public TextViewHolder(View view) {
        super(view);
    }
}
