/*
 * Dropdown end icon: autoCompleteTextView is the dropdown field, popupShowing whether its popup was
 * showing at the last check; setEndIconChecked(checked) sets the icon's checked state (TaskRunner
 * task 22).
 */
package com.google.android.material.textfield;

import android.widget.AutoCompleteTextView;

public abstract class DropdownEndIcon {
    public AutoCompleteTextView autoCompleteTextView;
    public boolean popupShowing;

    public abstract void setEndIconChecked(boolean checked);
}
