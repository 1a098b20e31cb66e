/*
 * Holds the view that shows one colour swatch.
 */
package app.ui;

import android.view.View;

public class ColorSwatchHolder {
    public View swatch;

    public ColorSwatchHolder(View swatch) {
        this.swatch = swatch;
    }
}
