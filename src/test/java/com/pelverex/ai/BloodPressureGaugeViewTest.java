/*
 * Draws BloodPressureGaugeView off-screen at a fixed size and samples a single pixel to check that
 * the progress arc follows the pressure value. It also checks that a plain activity's theme
 * resolves the Material colorPrimary attribute.
 */
package com.pelverex.ai;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BloodPressureGaugeViewTest {

    /** Draws a 300 px square gauge at density 1: the outer ring has a radius of 140 px. */
    private static int pixelAtNineOClock(int pressure) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null attribute set, the gauge uses its own defaults.
        BloodPressureGaugeView gauge = new BloodPressureGaugeView(activity, null);
        gauge.setPressureValue(pressure);
        gauge.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        // (10, 150) sits on the horizontal midline, 140 px left of the centre at (150, 150), so it
        // lies on the outer ring at 9 o'clock.
        return bitmap.getPixel(10, 150);
    }

    @Test
    public void progressArcFollowsThePressureReading() {
        // 110 of 220 sweeps from 135 to 270 degrees, past 9 o'clock (180); 20 stops at 159.
        assertEquals(-14174732, pixelAtNineOClock(110));
        // 0 is a fully transparent pixel, meaning the arc drew nothing there.
        assertEquals(0, pixelAtNineOClock(20));
    }

    @Test
    public void appThemeFromTheManifestIsMaterial() {
        // A bare Activity with no theme of its own takes the theme the manifest gives the
        // application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TypedValue value = new TypedValue();
        boolean found = activity.getTheme()
                .resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true);
        // A true result means the theme defines colorPrimary; value.data then holds the resolved
        // colour as packed ARGB.
        assertEquals(true, found);
        assertEquals(0xFF1E6FD9, value.data);
    }
}
