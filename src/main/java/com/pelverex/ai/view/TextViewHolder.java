/*
 * Row holder that passes its view to m0_2 and exposes a textView field, which starts null and must
 * be set by the caller.
 */
package com.pelverex.ai.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.m0_2;

public final class TextViewHolder extends m0_2 {
    public TextView textView;

    public TextViewHolder(View view) {
        super(view);
    }
}
