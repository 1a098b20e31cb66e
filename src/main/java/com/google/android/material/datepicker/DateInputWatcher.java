/*
 * Project date-input watcher (material's DateFormatTextWatcher in the project's form): the date
 * field's textInputLayout and its input dateFormat; onInvalidDate() runs when the typed text is not
 * a valid date.
 */
package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;

public abstract class DateInputWatcher {

    public final TextInputLayout textInputLayout;
    public final DateFormat dateFormat;

    public DateInputWatcher(TextInputLayout layout, DateFormat format) {
        this.textInputLayout = layout;
        this.dateFormat = format;
    }

    /** Called after the error has been set on textInputLayout. */
    public abstract void onInvalidDate();
}
