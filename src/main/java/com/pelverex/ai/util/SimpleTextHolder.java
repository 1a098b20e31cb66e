/*
 * Row holder for the lyric mode of MediaListAdapter, keeping the title TextView found once when
 * the holder is made.
 */
package com.pelverex.ai.util;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SimpleTextHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;

    public SimpleTextHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(com.pelverex.ai.R.id.title);
    }
}
