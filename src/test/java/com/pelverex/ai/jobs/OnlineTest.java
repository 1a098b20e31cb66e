/*
 * Drives a logged-in launcher with the background service allowed and checks its presence on
 * StandInServer. awaitOnline polls, under the server's lock, until one of the user's presence
 * sockets carries the session the server now holds for the phone, so each test acts only after the
 * app's own socket is in. The two logout tests then log the phone in again on the server side,
 * once through the accounts object and once through AccountRoutes. Each expects a 账号下线通知 alert
 * with its own message, whose confirm button must lead back to LoginActivity.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.service.UserOnlineForegroundService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.AccountRoutes;
import standin.server.StandInServer;
import standin.server.WebSocket;

/**
 * Logged in with the background service allowed: the presence socket, the heartbeat and the forced
 * re-login when the account logs in elsewhere.
 */
public class OnlineTest extends JobTest {

    /** Waits until the stand-in's presence server holds the user's socket. */
    private static void awaitOnline() throws InterruptedException {
        // Every test reaches the server through StandInServer.start() and reads its maps only
        // inside server.lock, so the sockets and the current session are seen at the same moment.
        StandInServer server = StandInServer.start();
        await(() -> {
            synchronized (server.lock) {
                List<WebSocket> sockets = AccountRoutes.online.get(USER_PHONE);
                String session = server.accounts.current.get(USER_PHONE);
                // Matching the socket's itsid attribute, not just a non-empty list, ties the
                // socket to the current session, so a socket left from an older session does not
                // count. The 20 s bound makes await fail rather than hang.
                return sockets != null && sockets.stream().anyMatch(ws -> session.equals(ws.attributes.get("itsid")));
            }
        }, 20000);
    }

    private void assertAskedToLogInAgain(DeviceSelectActivity launcher, String reason) throws InterruptedException {
        // The message is read through the dialog's shadow and must match exactly, which tells the
        // heartbeat's notice from the socket's; confirming must then move the launcher on to
        // LoginActivity.
        AlertDialog dialog = awaitAlert("账号下线通知");
        assertEquals(reason, String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        follow(launcher, LoginActivity.class);
    }

    @Test
    public void theBackgroundServiceRunsWithANotificationAndGoesOnline() throws Exception {
        loggedInLauncher(true);
        // Passing true to loggedInLauncher is what lets the app start the service. The test checks
        // that the next started-service intent names UserOnlineForegroundService, then builds the
        // service from that same intent and calls create and startCommand itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UserOnlineForegroundService.class.getName(), started.getComponent().getClassName());
        UserOnlineForegroundService service = Robolectric.buildService(UserOnlineForegroundService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification != null);
        awaitOnline();
        synchronized (StandInServer.start().lock) { // the device token in its address goes over TLS
            for (WebSocket ws : AccountRoutes.online.get(USER_PHONE)) assertEquals("wss", ws.request.scheme);
        }
    }

    @Test
    public void theHeartbeatLogsOutWhenTheAccountLoggedInElsewhere() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher(true);
        awaitOnline();
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            // This path changes the account's session through server.accounts directly. The test
            // then advances the main looper by two seconds so the heartbeat's first beat runs and
            // meets the changed session.
            server.accounts.login(server.accounts.byPhone(USER_PHONE)); // another phone's login
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the heartbeat's first beat
        assertAskedToLogInAgain(launcher, "该账号已被迫下线，请重新登录");
    }

    @Test
    public void thePresenceSocketLogsOutWhenTheAccountLoggedInElsewhere() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher(true);
        awaitOnline();
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            // Here the login goes through AccountRoutes.login and no clock is advanced before the
            // alert is awaited, so the notice must arrive over the presence socket, with a message
            // different from the heartbeat's.
            AccountRoutes.login(server.accounts, server.accounts.byPhone(USER_PHONE)); // another phone's login
        }
        assertAskedToLogInAgain(launcher, "您的账号已在其他设备登录");
    }
}
