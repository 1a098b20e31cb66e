/*
 * Project helper in the date picker's package: UtcDates is package-private, so
 * callers outside the package reach it here.
 */
package com.google.android.material.datepicker;

import java.util.Calendar;

public final class UtcDatesBridge {

    private UtcDatesBridge() {
    }

    /** Today at midnight, UTC. */
    public static Calendar getTodayCalendar() {
        return UtcDates.getTodayCalendar();
    }
}
