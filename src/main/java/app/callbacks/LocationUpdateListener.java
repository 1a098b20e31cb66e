/*
 * Receives location fixes for a KangYunUI screen, logs each one and stores the latest longitude
 * and latitude as strings in that activity's shared preferences. Each new fix overwrites the
 * previous pair; the status and provider callbacks only log.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.kangyun.camera.ui.activity.KangYunUI;

import java.math.BigDecimal;

public final class LocationUpdateListener implements LocationListener {
    public final KangYunUI activity;

    public LocationUpdateListener(KangYunUI activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        Log.d("Location", "Longitude: " + longitude + ", Latitude: " + latitude);
        // With a null activity the fix is only logged, not stored.
        if (this.activity != null) {
            SharedPreferences prefs = this.activity.getSharedPreferences("com.kangyun.test.sdk.preferences.cache", 0);
            // BigDecimal.valueOf goes through Double.toString, and toPlainString avoids exponent
            // notation, so 1.0E-4 is stored as 0.00010.
            String longitudeStr = BigDecimal.valueOf(longitude).toPlainString();
            String latitudeStr = BigDecimal.valueOf(latitude).toPlainString();
            // Both keys are written in one edit. commit() writes synchronously on the calling
            // thread, and its success flag is not checked.
            prefs.edit().putString("longitude", longitudeStr).putString("latitude", latitudeStr).commit();
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Location", "onStatusChanged");
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Log.d("Location", "onProviderEnabled");
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Log.d("Location", "onProviderDisabled");
    }
}
