/*
 * Inflates the view_log layout into this LinearLayout and keeps its log_text TextView for callers
 * to write into. The log_clear button gets a ButtonClickListener built with this view and code 7.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelverex.ai.R;

import listeners.ButtonClickListener;

public class LogView extends LinearLayout {
    public final TextView logText;

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_log, this, true);
        logText = findViewById(R.id.log_text);
        ScrollView scrollView = findViewById(R.id.log_scroll);
        Button clearButton = findViewById(R.id.log_clear);
        clearButton.setOnClickListener(new ButtonClickListener(this, 7));
    }
}
