package com.pelverex.ai.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.LayoutSolver;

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
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            if (server.accounts.byPhone(USER_PHONE) == null) server.accounts.register(USER_PHONE, USER_PASSWORD);
        }
        return logIn(loginScreen(launcher()), USER_PHONE, USER_PASSWORD, runInBackground);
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
