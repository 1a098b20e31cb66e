/*
 * One click listener serves every control on the login screen, and the action code given to the
 * constructor picks the branch that onClick runs. Codes 0 and 1 open AgreementActivity, and 5 and
 * 6 open the password-change and register screens. Code 2 validates the input and posts a password
 * login whose reply goes to LoginResponseHandler. Code 3 starts the verification countdown, 4
 * toggles between password and code mode, and any other code starts WeChat authorization. All
 * mutable state lives on the LoginActivity, so the checks in branch 2 depend on the
 * isCodeRequested flag that branch 4 flips.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.WeChatLoginManager;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.NumericCodeValidator;
import com.pelverex.ai.util.PasswordEditHelper;

import org.json.JSONObject;

import strings.StringUtil;

public final class LoginClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch: values 0 to 6 each have a fixed meaning, and any other value
     * means WeChat login.
     */
    public final int action;
    public final LoginActivity activity;
    public LoginClickListener(LoginActivity activity, int action) {
       this.action = action;
       this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
      int  currentAction = this.action;
      LoginActivity activity = this.activity;
      switch (currentAction) {
         case 0:
             int privacyMode = LoginActivity.DEFAULT_MODE;
             // Both agreement branches reuse AgreementActivity, passing a page title and a bundled
             // asset URL in the extras, so a new document only needs a new title and URL pair.
             activity.startActivity((new Intent(activity, AgreementActivity.class)).putExtra("extra_agreement_title", "隐私政策").putExtra("extra_agreement_url", "file:///android_asset/agreement/privacy_policy.html"));
             return;
         case 1:
             int serviceMode = LoginActivity.DEFAULT_MODE;
             activity.startActivity((new Intent(activity, AgreementActivity.class)).putExtra("extra_agreement_title", "用户服务协议").putExtra("extra_agreement_url", "file:///android_asset/agreement/service_agreement.html"));
             return;
         case 2:

             // Nothing happens while isLoading is true, so repeated taps during a pending request
             // start no second one.
             if (!activity.isLoading) {

                String phone = f_2.i(activity.phoneInput);
                String secret = f_2.i(activity.codeInput);
                // The checks run in a fixed order and stop at the first failure with a single
                // toast: empty phone, invalid phone, empty secret, unchecked agreement, then a
                // length rule that depends on the mode.
                if (TextUtils.isEmpty(phone)) {
                   Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else if (!NumericCodeValidator.isValidNumeric(phone)) {
                   Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else {
                   if (TextUtils.isEmpty(secret)) {
                      String hint = "请输入密码";
                      // The second input serves as both password and code field, so the
                      // empty-input prompt follows isCodeRequested.
                      if (activity.isCodeRequested) {
                         hint = "请输入验证码";
                      }

                      Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
                   } else if (!activity.agreementCheckBox.isChecked()) {
                      Toast.makeText(activity, "请同意隐私协议和服务协议", Toast.LENGTH_SHORT).show();
                   } else if (activity.isCodeRequested) {
                      // In code mode exactly 6 characters are required, so "12345" and "1234567"
                      // are both rejected.
                      if (secret.length() != 6) {
                         Toast.makeText(activity, "验证码应为6位数字", Toast.LENGTH_SHORT).show();
                      } else {
                         Toast.makeText(activity, "验证码登录暂未实现", Toast.LENGTH_SHORT).show();
                      }
                   } else if (secret.length() < 6) {
                      Toast.makeText(activity, "密码长度至少6位", Toast.LENGTH_SHORT).show();
                   } else {
                      activity.setLoading(true);

  // Loading is already on when this second agreement check runs, so the early return must switch
  // it off again or the screen would stay in the loading state.
  if (!((CheckBox) activity.findViewById(R.id.tvLoginPass)).isChecked()) {
      activity.showMessage("请先勾选协议");
      activity.setLoading(false);
      return;
  }

                      // The endpoint is the configured phone login URL with the mbid parameter
                      // appended.
                      String url = StringUtil.concat(new StringBuilder(), AppConstants.phoneGoUrl, "mbid=10300");
                      TextView phoneEdt   = activity.phoneInput;
                      TextView passwordEdt = activity.codeInput;

                      // 获取设备ID
                      String deviceId = App.getInstance().getAppDeviceId();

                      // 拼接请求体（各字段经 JSON 转义）
                      String body = StringUtil.concat(new StringBuilder("{\"name\":")
                              .append(JSONObject.quote(phoneEdt.getText().toString()))
                              .append(", \"pwd\":").append(JSONObject.quote(passwordEdt.getText().toString()))
                              .append(", \"deviceId\":"), JSONObject.quote(deviceId), "}");

                      // Every value is passed through JSONObject.quote, so quotes or backslashes
                      // in the phone, password or device ID cannot break the JSON.
                      // AppUtils.startTask sends the body to the URL, and LoginResponseHandler
                      // gets the activity so that it can handle the reply.
                      AppUtils.startTask(url, body, new LoginResponseHandler(activity));
                   }
                }
             }
             return;

         case 3:
             // Sending a code needs only a valid phone number; the agreement box is not consulted
             // in this branch.
             String phoneNumber = f_2.i(activity.phoneInput);
            if (TextUtils.isEmpty(phoneNumber)) {
               Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
            } else if (!NumericCodeValidator.isValidNumeric(phoneNumber)) {
               Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            } else {
               // policyLink stays disabled while the VerificationCountdown runs, and the started
               // timer is kept on the activity in countDownTimer.
               activity.policyLink.setEnabled(false);
               activity.countDownTimer = (new VerificationCountdown(activity, 1)).start();
               Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show();
            }

            return;
         case 4:
            // The old mode value decides the new input hint, the label of registerLink and whether
            // policyLink is shown, so all three always change together with the flag.
            boolean wasCodeMode = activity.isCodeRequested;
            activity.isCodeRequested = !wasCodeMode;
            if (!wasCodeMode) {
               activity.codeInput.setHint("请输入验证码");
               activity.registerLink.setText("密码登录");
               activity.policyLink.setVisibility(View.VISIBLE);
            } else {
               activity.codeInput.setHint("请输入密码");
               activity.registerLink.setText("验证码登录");
               activity.policyLink.setVisibility(View.GONE);
            }

            // The helper's clear icon is shown only in password mode. Entering code mode also
            // clears passwordMode through applyPasswordMode(false), and refresh() runs only when
            // the icon flag actually changed.
            PasswordEditHelper helper = activity.inputValidator;
            if (helper != null) {
               boolean showClear = !activity.isCodeRequested;
               if (helper.showClearIcon != showClear) {
                  helper.showClearIcon = showClear;
                  if (activity.isCodeRequested && helper.passwordMode) {
                     helper.passwordMode = false;
                     helper.setPasswordVisible(false);
                  }

                  helper.updateClearIcon();
               }
            }
            return;
         case 5:
             int changePasswordMode = LoginActivity.DEFAULT_MODE;

             activity.startActivity(new Intent(activity,ChangingPasswordActivity.class));
             return;
         case 6:
            int registerMode = LoginActivity.DEFAULT_MODE;

             activity.startActivity(new Intent(activity,RegisterActivity.class));
             return;
         default:
       // 微信登录
             if (!activity.agreementCheckBox.isChecked()) {
                 Toast.makeText(activity, "请先同意隐私协议和服务协议", Toast.LENGTH_SHORT).show();
                 return;
             }
             IWXAPI api = WeChatLoginManager.getInstance().api;
             if (api == null || !api.isWXAppInstalled()) {
                 new AlertDialog.Builder(activity)
                         .setTitle("提示")
                         .setMessage("请先安装微信客户端")
                         .setPositiveButton("确定", null)
                         .show();
                 return;
             }
             activity.setLoading(true);
             // The manager's api is checked again before sending; when it is null only an error is
             // logged, and when the client is not installed errorCode is set to -100.
             WeChatLoginManager manager = WeChatLoginManager.getInstance();
             IWXAPI managerApi = manager.api;
             if (managerApi == null) {
                 Log.e("WeChatLoginManager", "sendLoginRequest: 微信 SDK 未初始化");
             } else if (!managerApi.isWXAppInstalled()) {
                 Log.w("WeChatLoginManager", "sendLoginRequest: 微信未安装");
                 manager.retryCount = -100;
             } else {
                 // authCode and errorCode are cleared before sending, so a value left over from an
                 // earlier attempt is not read as this request's result. The request asks for the
                 // snsapi_userinfo scope with a fixed state string, and the return value of
                 // sendReq is only logged.
                 manager.wxState = null;
                 manager.retryCount = null;
                 SendAuth.Req req = new SendAuth.Req();
                 req.scope = "snsapi_userinfo";
                 req.state = "wechat_login";
                 Log.d("WeChatLoginManager", "sendLoginRequest: 发送登录请求, sent=" + manager.api.sendReq(req));
             }
             return;
      }

    }
}
