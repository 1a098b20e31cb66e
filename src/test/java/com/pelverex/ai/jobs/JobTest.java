package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.LayoutSolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

import standin.devices.Devices;

/**
 * Base of the job tests: each starts where the app starts, with the App of the manifest and the
 * launcher, and goes on through the app's own clicks. No host names resolve but localhost
 * (src/test/resources/hosts); the app's servers are answered by the stand-in server (stubs/server).
 */
@RunWith(AppRunner.class)
public abstract class JobTest {

    /**
     * Ends what a process end would: the presence socket of a login with the background service
     * (whose manager and poller are singletons that outlive one test's App).
     */
    @After
    public void endOnlineSession() {
        EnhancedWebSocketManager manager = EnhancedWebSocketManager.instance;
        if (manager != null) {
            manager.reconnectEnabled.set(false);
            if (manager.webSocket != null) manager.webSocket.cancel();
            manager.connected.set(false);
            manager.connecting.set(false);
        }
        LayoutSolver.instance = null;
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            AccountRoutes.online.values().forEach(sockets -> sockets.forEach(ws -> ws.close(1001, "app ended")));
            AccountRoutes.online.clear();
        }
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher, after the user has agreed to the privacy policy on an earlier start. */
    protected DeviceSelectActivity launcher() {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_policy_agreed", true).commit();
        return launch(DeviceSelectActivity.class);
    }

    /** The user of {@link #loggedInLauncher()}, registered on the stand-in server. */
    protected static final String USER_PHONE = "13900000001";
    protected static final String USER_PASSWORD = "secret12";

    /**
     * The launcher after a user registered on the stand-in server has logged in through the
     * app's login screen (password login) and declined the background-service prompt.
     */
    protected DeviceSelectActivity loggedInLauncher() throws InterruptedException {
        return loggedInLauncher(false);
    }

    /** As {@link #loggedInLauncher()}; runInBackground allows the background (online) service. */
    protected DeviceSelectActivity loggedInLauncher(boolean runInBackground) throws InterruptedException {
        registered(USER_PHONE, USER_PASSWORD);
        return logIn(loginScreen(launcher()), USER_PHONE, USER_PASSWORD, runInBackground);
    }

    /** An account with this phone and password on the stand-in server, registered unless it is there. */
    protected static void registered(String phone, String password) {
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            if (server.accounts.byPhone(phone) == null) server.accounts.register(phone, password);
        }
    }

    /** Logs in on the login screen with a password, answers the background-service prompt and follows to the launcher. */
    protected DeviceSelectActivity logIn(LoginActivity login, String phone, String password, boolean runInBackground)
            throws InterruptedException {
        ((EditText) login.findViewById(R.id.phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.code_input)).setText(password);
        ((CheckBox) login.findViewById(R.id.agreement_check_box)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.tvLoginPass)).setChecked(true);
        click(login, R.id.login_button);
        AlertDialog prompt = awaitAlert("后台运行授权");
        prompt.getButton(runInBackground ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return follow(login, DeviceSelectActivity.class);
    }

    /** Waits for a showing alert dialog with this title. */
    protected static AlertDialog awaitAlert(String title) throws InterruptedException {
        await(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && title.equals(String.valueOf(shadowOf(alert).getTitle()));
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The login screen, opened through the launcher's connect button and its "please log in" dialog. */
    protected LoginActivity loginScreen(DeviceSelectActivity launcher) {
        click(launcher, R.id.btn_connect_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no login dialog", dialog != null && dialog.findViewById(R.id.btn_dialog_confirm) != null);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        return follow(launcher, LoginActivity.class);
    }

    protected <T extends Activity> T launch(Class<T> type) {
        waitForAppInit();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller.get();
    }

    /** Builds the activity the app started last, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        return followed(from, expected).get();
    }

    /** The same, with its controller, to take the activity through the rest of its life. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> followed(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // requests the system answers (a permission prompt, a system settings screen) are passed over
        while (next != null && next.getComponent() == null) next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(), expected.getName().equals(next.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        idle();
        return controller;
    }

    /** The launcher's Mine tab, then one of its rows: the screen that row opens. */
    protected <T extends Activity> T fromMine(DeviceSelectActivity launcher, int row, Class<T> expected) {
        click(launcher, R.id.tab5);
        com.pelverex.ai.MineActivity mine = follow(launcher, com.pelverex.ai.MineActivity.class);
        click(mine, row);
        return follow(mine, expected);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        idle();
    }

    /**
     * A finger on the word the screen shows: the touch goes to whatever lies under the word, as on
     * a phone, so a word that stands outside its control does nothing.
     */
    protected static void tapOn(Activity activity, String word) {
        tapOn(activity.getWindow(), word);
    }

    /** The same in a window of the screen's own, a dialog's. */
    protected static void tapOn(android.view.Window window, String word) {
        View screen = window.getDecorView();
        shownTexts(screen);
        View shown = showing(screen, word);
        assertTrue(word + " not shown: " + texts(screen, new ArrayList<>()), shown != null);
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        float x = at[0] + shown.getWidth() / 2f, y = at[1] + shown.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View showing(View view, String word) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && word.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = showing(((ViewGroup) view).getChildAt(i), word);
            if (found != null) return found;
        }
        return null;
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
     * screen, which scans (see {@link #connectFromScan}).
     */
    protected ConnectDeviceActivity addDevice(String label) throws InterruptedException {
        DeviceSelectActivity launcher = loggedInLauncher();
        click(launcher, R.id.btn_connect_device);
        return connectFromScan(follow(launcher, ConnectDeviceActivity.class), label);
    }

    /**
     * On the connect screen's scan results, taps the row showing the label; the app connects to
     * the device, and for audio devices the user allows the classic Bluetooth link. Returns the
     * connect screen once a success dialog, if the kind shows one, is confirmed (完成).
     */
    protected ConnectDeviceActivity connectFromScan(ConnectDeviceActivity connect, String label) {
        RecyclerView results = connect.findViewById(R.id.rv_search_results);
        shownTexts(results);
        View row = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            if (shownTexts(results.getChildAt(i)).contains(label)) row = results.getChildAt(i);
        }
        assertTrue(label + " not listed: " + shownTexts(results), row != null);
        row.performClick();
        idleFor(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnPermissionAllow) != null) {
            dialog.findViewById(R.id.btnPermissionAllow).performClick();
            idleFor(3000);
            dialog = ShadowDialog.getLatestDialog();
        }
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnComplete) != null) {
            assertEquals(label, ((TextView) dialog.findViewById(R.id.tvDeviceNameTitle)).getText().toString());
            dialog.findViewById(R.id.btnComplete).performClick();
            idle();
        }
        return connect;
    }

    /**
     * The glasses' screen as a new user opens it: the glasses' stand-in on, 添加设备 lists them
     * (AI眼镜), a tap connects them and the success dialog's 完成 opens MainActivity.
     */
    protected MainActivity glassesScreen() throws InterruptedException {
        devices();
        return follow(addDevice("AI眼镜"), MainActivity.class);
    }

    /** Robolectric's default network has no capabilities, which the app reads as offline. */
    protected void online() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(true);
        Network network = cm.getActiveNetwork();
        assertTrue("no active network", network != null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /** Installs the Bluetooth device stand-ins (stubs/devices), as the start command does. */
    protected static void devices() {
        Devices.installAll();
    }

    /** The stand-in's request log, a line a request ("time METHOD scheme://host:port/path -> status"). */
    protected static List<String> requestLog() {
        try {
            return java.nio.file.Files.readAllLines(java.nio.file.Paths.get(System.getProperty("standin.keystore")).resolveSibling("requests.log"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The logged requests after the first skip lines whose target holds part. */
    protected static List<String> logged(int skip, String part) {
        List<String> lines = requestLog();
        List<String> out = new ArrayList<>();
        for (String line : lines.subList(Math.min(skip, lines.size()), lines.size())) {
            if (line.contains(part)) out.add(line.substring(line.indexOf(' ') + 1));
        }
        return out;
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
    protected static List<String> shownTexts(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return texts(list, new ArrayList<>());
    }

    /** The texts a user sees: those of hidden views are left out. */
    protected static List<String> seen(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(seen(((ViewGroup) view).getChildAt(i)));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    static List<String> texts(View view, List<String> out) {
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

    /** Waits for App's background start-up (the App-HeavyInit thread), then runs the main looper. */
    protected void waitForAppInit() {
        AppRunner.joinAppInit();
        idle();
    }
}
