/*
 * Project date-input watcher (material's DateFormatTextWatcher in the project's form): the date
 * field's layout a and its input format c; a() runs when the typed text is not a valid date.
 */
package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;

public abstract class h {

    public final TextInputLayout a;
    public final DateFormat c;

    public h(TextInputLayout layout, DateFormat format) {
        this.a = layout;
        this.c = format;
    }

    /** Called after the error has been set on a. */
    public abstract void a();
}
