/*
 * A time picker view whose layout TaskRunner task 24 updates through f().
 */
package com.google.android.material.timepicker;

public interface e_2 {
    void f();
}
