/*
 * Project helper in the date picker's package: the UtcDates calls under their short names.
 */
package com.google.android.material.datepicker;

import java.util.Calendar;

public final class G_2 {

    private G_2() {
    }

    /** Today at midnight, UTC. */
    public static Calendar f() {
        return UtcDates.getTodayCalendar();
    }
}
