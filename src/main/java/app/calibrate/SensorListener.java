/*
 * Sensor callback for the host that logs accuracy changes and passes each reading to
 * SensorAngleConsumer.
 */
package app.calibrate;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import app.callbacks.ValueMapper;

import java.util.Optional;

/**
 * Listens for sensor changes and updates the host's angle display.
 */
public final class SensorListener implements SensorEventListener {

    public final TakePicFragment host;

    public SensorListener(TakePicFragment host) {
        this.host = host;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("TakePicFragment", "onAccuracyChanged: sensor = " + sensor.getName() + ", accuracy = " + accuracy);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Resolve the event's sensor type, then handle the angles.
        Optional.ofNullable(event)
                .map(new ValueMapper(16))
                .map(new ValueMapper(17))
                .ifPresent(new SensorAngleConsumer(this, event));
    }
}
