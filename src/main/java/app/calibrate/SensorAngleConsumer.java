/*
 * Receives the sensor type resolved by SensorListener's mapping chain together with the raw event.
 * Orientation events give X and Y directly, while rotation vector events go through a rotation
 * matrix and are converted to degrees. When the camera controller is ready, the angles minus the
 * saved reference set the spirit view's colour, toast and offset. Separately, a pending
 * cameraStarted request saves the raw angles as the new reference.
 */
package app.calibrate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.melnovel.melnovel.AppResources;

import java.util.function.Consumer;

/**
 * Updates the spirit view from an orientation or rotation vector sensor event and
 * stores the current angles as calibration when requested.
 */
public final class SensorAngleConsumer implements Consumer {
    public final SensorListener listener;
    public final SensorEvent sensorEvent;

    public SensorAngleConsumer(SensorListener listener, SensorEvent sensorEvent) {
        this.listener = listener;
        this.sensorEvent = sensorEvent;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final void accept(Object value) {
        // The value must be an Integer sensor type; null or any other type leaves the host
        // untouched.
        Integer type = (Integer) value;
        SensorListener s = listener;
        SensorEvent event = sensorEvent;
        if (type != null && (type == Sensor.TYPE_ORIENTATION || type == Sensor.TYPE_ROTATION_VECTOR)) {
            // Only orientation and rotation vector sensors are handled
            TakePicFragment host = s.host;
            // These run before the values check, so the icon shows even when a short event makes
            // the method return.
            host.sensorAvailable = true;
            host.adjustAngleIcon.setVisibility(View.VISIBLE);

            float deviceAngleX;
            float deviceAngleY;

            if (type == Sensor.TYPE_ORIENTATION) {
                // Orientation sensor: take values[1] and values[2]
                float[] vals = event.values;
                if (vals == null || vals.length < 3) {
                    return;
                }
                // values[1] and values[2] are the orientation sensor's pitch and roll in degrees.
                deviceAngleX = vals[1];
                deviceAngleY = vals[2];
            } else {
                // Rotation vector: derive the angles from the rotation matrix
                float[] vals = event.values;
                if (vals == null || vals.length < 4) {
                    return;
                }
                float[] R = new float[9];
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(R, vals);
                // getOrientation returns radians, hence the toDegrees calls; the azimuth is
                // converted but not used, and the roll is negated.
                SensorManager.getOrientation(R, orientation);
                Math.toDegrees((double) orientation[0]);
                deviceAngleX = (float) Math.toDegrees((double) orientation[1]);
                deviceAngleY = -(float) Math.toDegrees((double) orientation[2]);
            }

            TakePicFragment hosttemp = s.host;
            // Only the display depends on camera readiness; the calibration save below runs either
            // way.
            if (hosttemp.cameraController.isReady()) {
                // The allowed window is half the view's maximum angle on each side: a maximum of
                // 20 gives -10 to 10, open at both ends.
                float maxA = hosttemp.spiritView.getMaxAngle() / 2.0f;
                // Read the stored calibration angles
                Context prefContext = hosttemp.getContext();
                Pair<Float, Float> defaultAngle;
                if (prefContext == null) {
                    defaultAngle = null;
                } else {
                    SharedPreferences prefs = prefContext.getSharedPreferences(
                            "com.kangyun.test.sdk.preferences.cache", 0);
                    // Without a saved calibration both references read as 0, so the raw angles are
                    // used; the same happens when there is no context.
                    float savedX = prefs.getFloat("deviceDefaultXAngle", 0.0f);
                    float savedY = prefs.getFloat("deviceDefaultYAngle", 0.0f);
                    defaultAngle = Pair.create(savedX, savedY);
                }
                float refAngleX = defaultAngle == null ? 0.0f : defaultAngle.first;
                float refAngleY = defaultAngle == null ? 0.0f : defaultAngle.second;
                float ax = deviceAngleX - refAngleX;
                float ay = deviceAngleY - refAngleY;
                // With maxA 10, angles 3.5, -12 and reference 1.0, -1.0 give 2.5, -11; Y is
                // outside, so the circle turns orange and the toast shows. An offset of exactly 10
                // also counts as outside.
                if (!(ax > -maxA && ax < maxA && ay > -maxA && ay < maxA)) {
                    hosttemp.sensorListening = false;
                    hosttemp.spiritView.setCircleColor(0xFFFF8C00);
                    hosttemp.showToast(hosttemp.activity.getString(AppResources.string.kysdk_str_take_picture_toast));
                } else {
                    // Inside the window the circle turns blue and any toast left from an
                    // out-of-range event is cancelled.
                    hosttemp.sensorListening = true;
                    hosttemp.spiritView.setCircleColor(0xFF2094FF);
                    Toast hint = hosttemp.toast;
                    if (hint != null) {
                        hint.cancel();
                        hosttemp.toast = null;
                    }
                }
                // The offsets are set even when out of range; postInvalidate schedules a redraw
                // and may be called off the UI thread.
                hosttemp.spiritView.offsetX = ax;
                hosttemp.spiritView.offsetY = ay;
                hosttemp.spiritView.postInvalidate();
            }
            // Store the current angles as calibration when requested
            TakePicFragment hostc = s.host;
            if (hostc.cameraStarted) {
                Context context = hostc.getContext();
                if (context != null) {
                    SharedPreferences pref = context.getSharedPreferences("com.kangyun.test.sdk.preferences.cache", 0);
                    // The raw, uncorrected angles are saved, so later differences measure from
                    // this pose; commit writes synchronously before the toast.
                    pref.edit()
                            .putFloat("deviceDefaultXAngle", deviceAngleX)
                            .putFloat("deviceDefaultYAngle", deviceAngleY)
                            .commit();
                }
                // Clearing the flag limits each calibration request to one event.
                hostc.cameraStarted = false;
                @SuppressLint("ShowToast")
                Toast toast = Toast.makeText(hostc.activity, "设备角度已校准", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
