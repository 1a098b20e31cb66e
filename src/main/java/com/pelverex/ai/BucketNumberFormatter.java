/*
 * Formats NumberPicker values for the bucket screen as plain decimal strings, so 5 shows as 5 with
 * no padding.
 */
package com.pelverex.ai;

import android.widget.NumberPicker;

public final class BucketNumberFormatter implements NumberPicker.Formatter {
    @Override // android.widget.NumberPicker.Formatter
    public final String format(int i) {
        int i2 = BucketActivity.DEFAULT_VALUE;
        return String.valueOf(i);
    }
}
