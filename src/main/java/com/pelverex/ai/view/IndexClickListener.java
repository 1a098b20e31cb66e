/*
 * Click listener that forwards a fixed index to the owning RegionPickerDialog's switchToLevel2.
 */
package com.pelverex.ai.view;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {
    public final int index;
    public final RegionPickerDialog owner;

    public IndexClickListener(RegionPickerDialog owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        RegionPickerDialog regionPickerDialog = this.owner;
        switch (this.index) {
            case 0:
                regionPickerDialog.switchToLevel(0);
                return;
            case 1:
                regionPickerDialog.switchToLevel(1);
                return;
            case 2:
                regionPickerDialog.switchToLevel(2);
                return;
            // Indices 0 to 2 pass through unchanged. Any other index, including negative ones,
            // selects 3.
            default:
                regionPickerDialog.switchToLevel(3);
                return;
        }
    }
}
