/*
 * A time picker view whose layout TaskRunner task 24 updates through updateLayout().
 */
package com.google.android.material.timepicker;

public interface TimePickerLayout {
    void updateLayout();
}
