/*
 * Login screen that first gates on privacy consent, then wires its inputs and links, and also
 * completes WeChat sign-in. onCreate either shows the consent dialog with LoginActivityTask
 * callbacks for confirm and decline, or binds views and listeners at once. In both cases it sets
 * up the WeChat SDK once per process through the WeChatLoginManager singleton. The WeChat outcome
 * comes back through that singleton, and onResume reads and clears wxState and retryCount there,
 * so each result is handled once. setLoading is the single switch for the login button's busy
 * state.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.cardview.widget.CardView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.WeChatLoginManager;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.PasswordEditHelper;

public class LoginActivity extends BaseActivity {

    public static final int DEFAULT_MODE;

    public boolean isCodeRequested = false;
    /**
     * Kept in step with the login button's enabled state by setLoading.
     */
    public boolean isLoading = false;

    public EditText phoneInput;
    public EditText codeInput;
    public TextView loginButtonText;
    public CheckBox agreementCheckBox;
    public CardView loginButton;
    public PasswordEditHelper inputValidator;
    public TextView policyLink;
    public TextView serviceTermsLink;
    public TextView registerLink;
    public TextView forgotPasswordLink;
    public TextView loginModeLink;
    public TextView secondaryLoginLink;
    /**
     * Cancelled in onDestroy when non-null, so a running countdown stops with the screen.
     */
    public CountDownTimer countDownTimer;

    static {
        DEFAULT_MODE = 0;
    }

    public LoginActivity() {
    }

    /**
     * Must run before setClickListeners and setLoading, which use these fields unchecked. The
     * validator wraps codeInput, and the login card gets a LoginClickListener with mode 2.
     */
    public final void bindViews() {
        this.phoneInput = (EditText)this.findViewById(R.id.phone_input);
        this.codeInput = (EditText)this.findViewById(R.id.code_input);
        this.policyLink = (TextView)this.findViewById(R.id.policy_link);
        this.registerLink = (TextView)this.findViewById(R.id.register_link);
        this.serviceTermsLink = (TextView)this.findViewById(R.id.service_terms_link);
        this.loginButton = (CardView)this.findViewById(R.id.login_button);
        this.loginButtonText = (TextView)this.findViewById(R.id.login_button_text);
        this.agreementCheckBox = (CheckBox)this.findViewById(R.id.agreement_check_box);
        this.loginModeLink = (TextView)this.findViewById(R.id.login_mode_link);
        this.secondaryLoginLink = (TextView)this.findViewById(R.id.secondary_login_link);
        this.forgotPasswordLink = (TextView)this.findViewById(R.id.forgot_password_link);
        PasswordEditHelper inputValidator = new PasswordEditHelper(this.codeInput);
        this.inputValidator = inputValidator;
        CardView loginBtn = this.loginButton;
        LoginClickListener loginClick = new LoginClickListener(this, 2);
        loginBtn.setOnClickListener(loginClick);
    }

    /**
     * Static and takes the activity explicitly. If the foreground-service setting is on, it starts
     * the online service, opens DeviceSelectActivity and finishes this screen. Otherwise it shows
     * a consent dialog whose allow (mode 0) and deny (mode 1) listeners both get the same prefs.
     * The setting defaults to false, so a first run always sees the dialog.
     */
    public static void checkBackgroundPermission(LoginActivity context) {
        context.getClass();
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.appSettingsName, 0);
        boolean isForegroundServiceEnabled = prefs.getBoolean(AppConstants.foregroundServiceAuthKey, false);
        if (isForegroundServiceEnabled) {
            App service = App.getInstance();
            service.startUserOnlineForegroundService();
            Intent intent = new Intent(context, DeviceSelectActivity.class);
            context.startActivity(intent);
            context.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context)context);
            builder = builder.setTitle((CharSequence)"后台运行授权");
            String msg = "示例应用需要使用后台服务来接收好友的通话邀请。\n\n开启后，您在使用同声传译和对讲功能时，即使离开应用也能收到好友的实时邀请。\n\n这将在通知栏显示一条提示，告知您服务正在运行。\n\n您可以随时在「我的」页面中关闭此功能。";
            builder = builder.setMessage((CharSequence)msg);
            LoginDialogClickListener approveClick = new LoginDialogClickListener(context, prefs, 0);
            builder = builder.setPositiveButton((CharSequence)"允许", (DialogInterface.OnClickListener)approveClick);
            LoginDialogClickListener denyClick = new LoginDialogClickListener(context, prefs, 1);
            builder = builder.setNegativeButton((CharSequence)"暂不开启", (DialogInterface.OnClickListener)denyClick);
            // Not cancelable, so the dialog can only be left through one of its two buttons.
            builder = builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Each link gets its own LoginClickListener whose mode selects the action: 3 policy, 4
     * register, 5 forgot password, 6 service terms, 7 back, 0 login mode, 1 secondary login.
     */
    public final void setClickListeners() {
        TextView policyLinkView = this.policyLink;
        LoginClickListener policyClick = new LoginClickListener(this, 3);
        policyLinkView.setOnClickListener(policyClick);

        TextView registerLinkView = this.registerLink;
        LoginClickListener registerClick = new LoginClickListener(this, 4);
        registerLinkView.setOnClickListener(registerClick);

        TextView forgotPasswordLinkView = this.forgotPasswordLink;
        LoginClickListener forgotPasswordClick = new LoginClickListener(this, 5);
        forgotPasswordLinkView.setOnClickListener(forgotPasswordClick);

        TextView serviceTermsLinkView = this.serviceTermsLink;
        LoginClickListener serviceTermsClick = new LoginClickListener(this, 6);
        serviceTermsLinkView.setOnClickListener(serviceTermsClick);

        View backButton = (ImageView)this.findViewById(R.id.login_back_button);
        // The back image may be absent from the layout, so it alone is null-checked.
        if(backButton != null) {
            LoginClickListener backClick = new LoginClickListener(this, 7);
            backButton.setOnClickListener(backClick);
        }

        TextView loginModeLinkView = this.loginModeLink;
        LoginClickListener loginModeClick = new LoginClickListener(this, 0);
        loginModeLinkView.setOnClickListener(loginModeClick);

        TextView secondaryLoginLinkView = this.secondaryLoginLink;
        LoginClickListener secondaryLoginClick = new LoginClickListener(this, 1);
        secondaryLoginLinkView.setOnClickListener(secondaryLoginClick);
    }

    /**
     * loginButton is used without a null check while the label is checked, so bindViews must have
     * run first. While loading, the button is neither enabled nor clickable and reads 登录中...;
     * afterwards both are restored and the label returns to 登  录.
     */
    public final void setLoading(boolean loading) {
        this.isLoading = loading;
        if(loading) {
            CardView loginBtn = this.loginButton;
            loginBtn.setEnabled(false);
            CardView loginBtn2 = this.loginButton;
            loginBtn2.setClickable(false);
            TextView loginText = this.loginButtonText;
            if(loginText != null) {
                TextView loginText2 = this.loginButtonText;
                loginText2.setText((CharSequence)"登录中...");
            }
        } else {
            CardView loginBtn = this.loginButton;
            loginBtn.setEnabled(true);
            CardView loginBtn2 = this.loginButton;
            loginBtn2.setClickable(true);
            TextView loginText = this.loginButtonText;
            if(loginText != null) {
                TextView loginText3 = this.loginButtonText;
                String loginLabel = "\u767b  \u5f55";
                loginText3.setText((CharSequence)loginLabel);
            }
        }

    }

    /**
     * Plain message dialog whose single confirm button only dismisses it.
     */
    public final void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)this).setMessage((CharSequence)message);
        AlertDialog.Builder confirmBtn = builder.setPositiveButton((CharSequence)"确定", (DialogInterface.OnClickListener)null);
        confirmBtn.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        this.getSharedPreferences(AppConstants.userPrefsName, 0);
        // Without prior consent, views and listeners are not bound here, and the confirm and
        // decline tasks decide what follows.
        if(!App.getInstance().isPrivacyPolicyAgreed()) {
            App app = App.getInstance();
            LoginActivity self = this;
            LoginActivityTask confirmCb = new LoginActivityTask(this, 0);
            LoginActivityTask declineCb = new LoginActivityTask(this, 1);
            app.showPrivacyConsentDialog(self, (Runnable)confirmCb, (Runnable)declineCb);
        } else {
            String deviceId = App.getInstance().getAppDeviceId();
            this.bindViews();
            this.setClickListeners();
        }

        // Initialise the WeChat SDK once per process.
        WeChatLoginManager wxManager = WeChatLoginManager.getInstance();
        // context doubles as the initialised flag; it is set before the API is created, so later
        // activities skip this block.
        if(wxManager.context == null) {
            Context appContext = this.getApplicationContext();
            wxManager.context = appContext;
            Context wxContext = wxManager.context;
            String wxAppId = "YOUR_WECHAT_APP_ID";
            boolean enableDebug = true;
            // The API is created with debug checks on and then registered under the same app id.
            IWXAPI wxApi = WXAPIFactory.createWXAPI(wxContext, wxAppId, enableDebug);
            wxManager.api = wxApi;
            IWXAPI wxApiRef = wxManager.api;
            String wxAppId2 = "YOUR_WECHAT_APP_ID";
            wxApiRef.registerApp(wxAppId2);
            Log.d("WeChatLoginManager", "微信 SDK 初始化完成，AppID: YOUR_WECHAT_APP_ID");
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks and onFinish from touching the destroyed screen.
        CountDownTimer timer = this.countDownTimer;
        if(timer != null) {
            CountDownTimer timer2 = this.countDownTimer;
            timer2.cancel();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        WeChatLoginManager wxManager = WeChatLoginManager.getInstance();
        // Read-and-clear: the value is nulled before use, so a later onResume cannot resend the
        // same code.
        String wxCode = wxManager.wxState;
        wxManager.wxState = null;
        if(wxCode != null && !wxCode.isEmpty()) {
            this.setLoading(true);
            wxManager = WeChatLoginManager.getInstance();
            LoginResponseHandler callback = new LoginResponseHandler(this);
            wxManager.getClass();
            // Example: with wxCode abc the URL ends in "mbid=" plus productCodeA plus "&code=abc",
            // and the body is a JSON object holding only deviceId.
            String loginUrl = AppConstants.phoneGoUrlSecondary + "mbid=" + AppConstants.productCodeA + "&code=" + wxCode;
            App app = App.getInstance();
            String deviceId = app.getAppDeviceId();
            String data = "{\"deviceId\":\"" + deviceId + "\"}";
            // The logged URL stops before the code parameter.
            Log.d("WeChatLoginManager", "processLogin: url=" + AppConstants.phoneGoUrlSecondary + "mbid=" + AppConstants.productCodeA);
            // The request runs as a task whose WorkerHolder carries mode 8, the manager, the
            // response handler and the code. The setLoading(true) above is not undone anywhere in
            // this method.
            AppUtils.startTask(loginUrl, data, new WorkerHolder(8, wxManager, callback, wxCode));
        } else {
            wxManager = WeChatLoginManager.getInstance();
            // retryCount is read and cleared the same way; null means no pending WeChat result, so
            // nothing changes.
            Integer retryCount = wxManager.retryCount;
            wxManager.retryCount = null;
            if(retryCount != null) {
                this.setLoading(false);
                // -100 shows a dialog asking to install the WeChat client, -2 a cancelled toast,
                // and any other value an authorisation-failure toast. Duration 0 is
                // Toast.LENGTH_SHORT.
                if(retryCount.intValue() == -100) {
                    AlertDialog.Builder installClient = (new AlertDialog.Builder((Context)this)).setTitle((CharSequence)"提示");
                    String clientMsg = "请先安装微信客户端";
                    AlertDialog.Builder withMsg = installClient.setMessage((CharSequence)clientMsg);
                    AlertDialog.Builder clientDone = withMsg.setPositiveButton((CharSequence)"确定", (DialogInterface.OnClickListener)null);
                    clientDone.show();
                } else if(retryCount.intValue() == -2) {
                    String cancelMsg = "已取消微信登录";
                    Toast.makeText((Context)this, cancelMsg, Toast.LENGTH_SHORT).show();
                } else {
                    String authFail = "微信授权失败，请重试";
                    Toast.makeText((Context)this, authFail, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
