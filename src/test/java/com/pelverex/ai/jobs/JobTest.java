package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.devices.Devices;

/**
 * Base of the job tests: each starts where the app starts, with the App of the manifest and the
 * launcher, and goes on through the app's own clicks. No host names resolve but localhost
 * (src/test/resources/hosts), so the app's servers are unreachable.
 */
@RunWith(AppRunner.class)
public abstract class JobTest {

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher, after the user has agreed to the privacy policy on an earlier start. */
    protected DeviceSelectActivity launcher() {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_policy_agreed", true).commit();
        return launch(DeviceSelectActivity.class);
    }

    protected <T extends Activity> T launch(Class<T> type) {
        waitForAppInit();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller.get();
    }

    /** Builds the activity the app started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(), expected.getName().equals(next.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        idle();
        return controller.get();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for the app's delayed steps (scans, timeouts). */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The launcher's add-device path as a logged-in user: the connect button opens the connect
     * screen, which scans; the row of the named device is tapped and the app connects to it.
     * Returns the connect screen once the connection's success dialog is confirmed.
     */
    protected ConnectDeviceActivity addDevice(String name) {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("savedElementId", "u1").commit();
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_connect_device);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        RecyclerView results = connect.findViewById(R.id.rv_search_results);
        shownTexts(results);
        View row = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            if (texts(results.getChildAt(i), new ArrayList<>()).contains(name)) row = results.getChildAt(i);
        }
        assertTrue(name + " not listed: " + shownTexts(results), row != null);
        row.performClick();
        idleFor(1000);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue("no success dialog", success != null && success.isShowing());
        assertEquals(name, ((TextView) success.findViewById(R.id.tvDeviceNameTitle)).getText().toString());
        success.findViewById(R.id.btnComplete).performClick();
        idle();
        return connect;
    }

    /** Installs the Bluetooth device stand-ins (stubs/devices), as the start command does. */
    protected static void devices() {
        Devices.installAll();
    }

    /** Runs the main looper until the condition holds (background threads post their results). */
    public static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The texts a list shows after a layout pass on a phone-sized screen, empty ones left out. */
    protected static List<String> shownTexts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return texts(list, new ArrayList<>());
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                out.add(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    private void waitForAppInit() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("App-HeavyInit".equals(thread.getName())) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        idle();
    }
}
