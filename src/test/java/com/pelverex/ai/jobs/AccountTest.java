package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Logged-out start: the connect button asks to log in; the login screen checks and sends. */
public class AccountTest extends JobTest {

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

    private void fillPasswordLogin(LoginActivity login, boolean agreementTicked) {
        ((EditText) login.findViewById(R.id.phone_input)).setText("13800138000");
        ((EditText) login.findViewById(R.id.code_input)).setText("secret12");
        ((CheckBox) login.findViewById(R.id.agreement_check_box)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.tvLoginPass)).setChecked(agreementTicked);
    }

    private String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void connectButtonAsksToLogInAndLoginChecksThePhone() {
        LoginActivity login = loginFromConnectButton();
        click(login, R.id.login_button);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordLoginWithAWrongPasswordIsRefused() throws Exception {
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            server.accounts.register("13800138000", "right123");
        }
        LoginActivity login = loginFromConnectButton();
        fillPasswordLogin(login, true);
        TextView label = login.findViewById(R.id.login_button_text);

        login.findViewById(R.id.login_button).performClick();
        assertEquals("登录中...", label.getText().toString());
        await(() -> "用户名或密码错误".equals(latestAlertMessage()), 20000);
        assertEquals("登  录", label.getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void passwordLoginOpensTheLauncherLoggedIn() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher();
        String itsid;
        synchronized (StandInServer.start().lock) {
            itsid = StandInServer.start().accounts.current.get(USER_PHONE);
        }
        assertEquals(itsid, App.getInstance().getItsid());
        click(launcher, R.id.btn_connect_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_dialog_message);
        assertTrue("asked to log in again", message == null || !"请先登录".equals(message.getText().toString()));
    }

    @Test
    public void loginWithoutTheSecondAgreementBoxStopsAndLeavesTheButtonUsable() {
        LoginActivity login = loginFromConnectButton();
        fillPasswordLogin(login, false);

        click(login, R.id.login_button);
        assertEquals("请先勾选协议", latestAlertMessage());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertEquals("登  录", ((TextView) login.findViewById(R.id.login_button_text)).getText().toString());
    }

    @Test
    public void inCodeModeTheLoginWantsASixDigitCode() {
        LoginActivity login = loginFromConnectButton();
        click(login, R.id.register_link);
        assertEquals("密码登录", ((TextView) login.findViewById(R.id.register_link)).getText().toString());
        ((EditText) login.findViewById(R.id.phone_input)).setText("13800138000");
        ((CheckBox) login.findViewById(R.id.agreement_check_box)).setChecked(true);

        click(login, R.id.login_button);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.code_input)).setText("12345");
        click(login, R.id.login_button);
        assertEquals("验证码应为6位数字", ShadowToast.getTextOfLatestToast());
    }
}
