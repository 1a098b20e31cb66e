/*
 * Drives the logged-out account flows of the app under Robolectric against StandInServer: the
 * connect button's login prompt, the login screen's local checks, password login, registration and
 * password reset with an SMS code, and WeChat sign-in followed by a phone bind. Tests seed
 * accounts, SMS codes and WeChat users straight into the server's shared maps, always under
 * server.lock, because the app's replies are served from other threads that touch the same state.
 * Most tests reach LoginActivity through loginFromConnectButton and then use await to wait for
 * toasts or alerts that appear only after a server reply. Logins are checked by reading the issued
 * itsid back from accounts.current and comparing it with the one App holds.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelverex.ai.ChangingPasswordActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RegisterActivity;
import com.pelverex.ai.WeChatBindPhoneActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.WeChatLoginManager;
import com.pelverex.ai.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

/**
 * Logged-out start: the connect button asks to log in; the login screen checks and sends; register,
 * password reset and WeChat sign-in with a phone bind, against the stand-in server.
 */
public class AccountTest extends JobTest {

    /**
     * Opens the launcher logged out, taps connect and checks the prompt dialog's title, message
     * and confirm label. Confirming must start LoginActivity, which follow returns. Every test
     * that starts at the login screen relies on this path.
     */
    private LoginActivity loginFromConnectButton() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_connect_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("请先登录", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        TextView confirm = dialog.findViewById(R.id.btn_dialog_confirm);
        assertEquals("登录", confirm.getText().toString());
        confirm.performClick();
        idle();
        return follow(launcher, LoginActivity.class);
    }

    /**
     * Fills a phone number and password and always ticks agreement_check_box. The flag drives only
     * tvLoginPass, the box whose absence the agreement test checks.
     */
    private void fillPasswordLogin(LoginActivity login, boolean agreementTicked) {
        ((EditText) login.findViewById(R.id.phone_input)).setText("13800138000");
        ((EditText) login.findViewById(R.id.code_input)).setText("secret12");
        ((CheckBox) login.findViewById(R.id.agreement_check_box)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.tvLoginPass)).setChecked(agreementTicked);
    }

    /**
     * Returns the message of the newest AlertDialog, or null when none was shown, so it can be
     * polled inside await before any alert exists.
     */
    private String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void connectButtonAsksToLogInAndLoginChecksThePhone() {
        LoginActivity login = loginFromConnectButton();
        // With every field empty, the first check is the phone number, and it is reported as a
        // toast rather than an alert.
        click(login, R.id.login_button);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordLoginWithAWrongPasswordIsRefused() throws Exception {
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            // The account is registered with a password other than the one fillPasswordLogin
            // types, so the server answers with the wrong-password error.
            server.accounts.register("13800138000", "right123");
        }
        LoginActivity login = loginFromConnectButton();
        fillPasswordLogin(login, true);
        TextView label = login.findViewById(R.id.login_button_text);

        login.findViewById(R.id.login_button).performClick();
        // The label changes synchronously on the click, before any reply arrives.
        assertEquals("登录中...", label.getText().toString());
        // The refusal comes as an alert only after the server reply, so it is polled instead of
        // read at once.
        await(() -> "用户名或密码错误".equals(latestAlertMessage()), 20000);
        // After the failure the label returns to its idle text, which has two spaces, and the
        // button is enabled again so the user can retry.
        assertEquals("登  录", label.getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void passwordLoginOpensTheLauncherLoggedIn() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher();
        String itsid;
        // This is the itsid the server issued for USER_PHONE. It is read under the lock because
        // the server's maps are shared with its request threads.
        synchronized (StandInServer.start().lock) {
            itsid = StandInServer.start().accounts.current.get(USER_PHONE);
        }
        assertEquals(itsid, App.getInstance().getItsid());
        click(launcher, R.id.btn_connect_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_dialog_message);
        // Tapping connect again must not bring back the login prompt. The check also passes when
        // there is no dialog, or when the dialog has no message view.
        assertTrue("asked to log in again", message == null || !"请先登录".equals(message.getText().toString()));
    }

    @Test
    public void loginWithoutTheSecondAgreementBoxStopsAndLeavesTheButtonUsable() {
        LoginActivity login = loginFromConnectButton();
        fillPasswordLogin(login, false);

        // With the second box unticked, the login stops before any request and shows an alert, and
        // the button keeps its idle state.
        click(login, R.id.login_button);
        assertEquals("请先勾选协议", latestAlertMessage());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertEquals("登  录", ((TextView) login.findViewById(R.id.login_button_text)).getText().toString());
    }

    @Test
    public void inCodeModeTheLoginWantsASixDigitCode() {
        LoginActivity login = loginFromConnectButton();
        click(login, R.id.register_link);
        // register_link toggles the mode. Its text then offers the way back to password login,
        // which shows that code mode is on.
        assertEquals("密码登录", ((TextView) login.findViewById(R.id.register_link)).getText().toString());
        ((EditText) login.findViewById(R.id.phone_input)).setText("13800138000");
        ((CheckBox) login.findViewById(R.id.agreement_check_box)).setChecked(true);

        click(login, R.id.login_button);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.code_input)).setText("12345");
        click(login, R.id.login_button);
        // An empty code is caught first. A five-digit code such as "12345" then fails the length
        // rule, because it has 5 of the 6 digits needed.
        assertEquals("验证码应为6位数字", ShadowToast.getTextOfLatestToast());
    }

    /** The SMS code the stand-in "sent" to this phone, once the app has shown that it was sent. */
    private static String smsCode(String phone) throws InterruptedException {
        // The toast appears only after the server has accepted the send, so by then
        // AccountRoutes.smsCodes holds the code.
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 20000);
        synchronized (StandInServer.start().lock) {
            return AccountRoutes.smsCodes.get(phone);
        }
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithAnSmsCodeThenLogInWithTheNewAccount() throws Exception {
        LoginActivity login = loginFromConnectButton();
        // service_terms_link is the control on the login screen that opens RegisterActivity.
        click(login, R.id.service_terms_link);
        RegisterActivity register = follow(login, RegisterActivity.class);
        // The decor view lets type look up fields across the activity's whole window.
        View screen = register.getWindow().getDecorView();
        type(screen, R.id.edit_phone_text, "13600000003");
        click(register, R.id.tv_send_code);
        // The code is fetched after the send tap, because smsCode waits for the sent toast.
        type(screen, R.id.edit_code_text, smsCode("13600000003"));
        type(screen, R.id.edit_password, "newpass123");
        type(screen, R.id.edit_correct_password, "newpass123");

        click(register, R.id.btn_register);
        await(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // the screen closes 3 s after the reply, without holding the main thread meanwhile
        idleFor(3000);
        // isFinishing turns true only once the delayed close has run.
        assertTrue(register.isFinishing());
        logIn(login, "13600000003", "newpass123", false);
        // A non-empty itsid shows that logging in with the new account succeeded.
        assertTrue(App.getInstance().getItsid().length() > 0);
    }

    @Test
    public void resetThePasswordWithAnSmsCodeThenLogInWithTheNewOne() throws Exception {
        synchronized (StandInServer.start().lock) {
            // An existing account with the old password gives the reset something to replace.
            StandInServer.start().accounts.register("13600000004", "oldpass123");
        }
        LoginActivity login = loginFromConnectButton();
        click(login, R.id.forgot_password_link);
        ChangingPasswordActivity reset = follow(login, ChangingPasswordActivity.class);
        View screen = reset.getWindow().getDecorView();
        type(screen, R.id.register_phone_text, "13600000004");
        click(reset, R.id.register_send_code_button);
        type(screen, R.id.register_code_text, smsCode("13600000004"));
        type(screen, R.id.register_password_text, "newpass456");
        type(screen, R.id.register_correct_password_text, "newpass456");

        click(reset, R.id.register_button);
        await(() -> "密码已重置".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // the screen closes 3 s after the reply, without holding the main thread meanwhile
        idleFor(3000);
        assertTrue(reset.isFinishing());
        // Logging in with the new password shows that the server stored it.
        logIn(login, "13600000004", "newpass456", false);
    }

    @Test
    public void weChatSignInAsksToBindAPhoneAndTheBindLogsIn() throws Exception {
        synchronized (StandInServer.start().lock) {
            // Maps the auth code that the hand-made reply carries to an openid the server knows,
            // with no phone bound to it yet.
            AccountRoutes.wechatUsers.put("wx-auth-5", "openid-5");
        }
        WeChatLoginManager.instance = null; // a new process: the SDK is set up for this App
        LoginActivity login = loginFromConnectButton();
        ((CheckBox) login.findViewById(R.id.agreement_check_box)).setChecked(true);
        tapOn(login, "微信登录");
        // No WeChat app exists under Robolectric, so the app shows this alert. The test then
        // delivers the reply by hand.
        assertEquals("请先安装微信客户端", latestAlertMessage());

        // the WeChat app is not here: its reply to the sign-in request comes to the app's callback screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        SendAuth.Resp reply = new SendAuth.Resp();
        reply.code = "wx-auth-5";
        // The reply goes through WXEntryActivity.onResp, the entry the WeChat SDK calls, and
        // carries the auth code seeded above.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(reply);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        // The bind screen starts only after the server has answered the sign-in, so its start is
        // polled.
        await(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
        WeChatBindPhoneActivity bind = follow(login, WeChatBindPhoneActivity.class);
        View screen = bind.getWindow().getDecorView();
        // On this screen the phone number goes into code_input, and cancel_button sends the SMS
        // code, which then goes into phone_input.
        type(screen, R.id.code_input, "13600000005");
        click(bind, R.id.cancel_button);
        type(screen, R.id.phone_input, smsCode("13600000005"));

        click(bind, R.id.bind_button);
        await(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // A successful bind leads back to the launcher. The itsid App holds must be the one the
        // server issued for the bound phone.
        follow(bind, DeviceSelectActivity.class);
        synchronized (StandInServer.start().lock) {
            assertEquals(StandInServer.start().accounts.current.get("13600000005"), App.getInstance().getItsid());
        }
    }
}
