/*
 * Dropdown end icon: h is the dropdown field, m whether its popup was showing at the last check;
 * t(checked) sets the icon's checked state (TaskRunner task 22).
 */
package com.google.android.material.textfield;

import android.widget.AutoCompleteTextView;

public abstract class i_2 {
    public AutoCompleteTextView h;
    public boolean m;

    public abstract void t(boolean checked);
}
