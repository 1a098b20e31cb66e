/*
 * Installs the Bluetooth device stand-ins of this folder (no real devices exist here) in the
 * running Robolectric sandbox: the adapter on, the Bluetooth and microphone permissions granted,
 * an external storage dir, and each device advertising. The start command and the tests that
 * drive devices call installAll() before the launcher starts.
 */
package standin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class Devices {
    public static EyeMassager eyeMassager;
    public static Bucket bucket;
    public static Analyzer analyzer;
    public static Recorder recorder;
    public static AiEarphoneCase earphoneCase;
    public static ScreenEarphone screenEarphone;
    public static BloodPressureCuff bloodPressureCuff;
    public static Glasses glasses;

    private Devices() {
    }

    public static void installAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        shadowOf(BleDevice.adapter()).setEnabled(true);
        ShadowEnvironment.addExternalDir("sdcard");
        eyeMassager = new EyeMassager();
        eyeMassager.advertise();
        bucket = new Bucket();
        bucket.advertise();
        analyzer = new Analyzer();
        analyzer.advertise();
        recorder = new Recorder();
        recorder.advertise();
        earphoneCase = new AiEarphoneCase();
        earphoneCase.advertise();
        screenEarphone = new ScreenEarphone();
        screenEarphone.advertise();
        bloodPressureCuff = new BloodPressureCuff();
        bloodPressureCuff.advertise();
        bloodPressureCuff.advertiseToEmptyFilterScansEvery(1000);
        glasses = new Glasses();
        glasses.advertise();
    }
}
