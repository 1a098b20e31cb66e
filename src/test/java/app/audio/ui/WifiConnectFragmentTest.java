/*
 * Checks that repeated connectModern calls leave only one network callback registered with
 * ConnectivityManager, and that onDestroy unregisters it. Counts are read from Robolectric's
 * shadow.
 */
package app.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.jobs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Joining the device's Wi-Fi through a network request (Android 10 and later). */
@RunWith(AppRunner.class)
public class WifiConnectFragmentTest {

    @Test
    public void aNewConnectReplacesTheLastNetworkRequestAndDestroyReleasesIt() {
        WifiConnectFragment fragment = new WifiConnectFragment();
        fragment.activity = Robolectric.buildActivity(MainActivity.class).get(); // as onCreate sets it
        ConnectivityManager network = fragment.activity.getSystemService(ConnectivityManager.class);
        // The counts are compared with this baseline, so callbacks registered elsewhere don't
        // affect the test.
        int before = shadowOf(network).getNetworkCallbacks().size();
        assertTrue(fragment.connectModern("LED_1", "12345678"));
        assertTrue(fragment.connectModern("LED_1", "12345678"));
        // Two connects add one callback, not two, so the second request replaces the first.
        assertEquals(before + 1, shadowOf(network).getNetworkCallbacks().size());
        fragment.onDestroy();
        assertEquals(before, shadowOf(network).getNetworkCallbacks().size());
    }
}
