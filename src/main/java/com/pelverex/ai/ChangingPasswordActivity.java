/*
 * Password screen built from the activity_register layout, with phone, code, password and confirm
 * fields, a send-code text, a login text and a submit card. onCreate looks up every view and wires
 * PasswordClickListener modes 2, 0 and 1 to the submit card, send-code and login views. It also
 * puts a CjkInputFilter on each field, and each step is null-checked and wrapped so a missing view
 * is logged instead of crashing. startCountDown disables send-code and keeps the started timer for
 * onDestroy to cancel, while showDialog shows a custom alert.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.cardview.widget.CardView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.util.CjkInputFilter;

public class ChangingPasswordActivity extends BaseActivity {
    /**
     * Set to 0 by the static initializer and not read anywhere in this class.
     */
    public static final int DEFAULT_INDEX;
    public CardView registerButton;
    /**
     * The tag reads RegisterActivity, so this screen's log lines appear under that name.
     */
    private static final String TAG = "RegisterActivity";
    /**
     * Holds only the most recently started timer, and that is the one onDestroy cancels.
     */
    public CountDownTimer countDownTimer; // 倒计时器成员变量
    public EditText phoneNumEditText;
    public EditText codeTextEditText;
    public EditText correctPasswordEditText;
    public EditText passwordEditText;
    public TextView sendCodeTextView;
    public TextView loginTextView;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Static and taking the activity, so listener classes can call it. With no send-code view
     * nothing happens. The view is disabled before the timer starts, so it cannot be tapped again
     * to start a second countdown while it stays disabled.
     */
    public static void startCountDown(ChangingPasswordActivity activity) {
        try {
            TextView sendCodeTextView = activity.sendCodeTextView;
            if (sendCodeTextView != null) {
                sendCodeTextView.setEnabled(false);
                activity.countDownTimer = new VerificationCountdown(activity, 0).start();
            }
        } catch (Exception e) {
            f_2.B(e, new StringBuilder("startCountDown 方法异常: "), TAG);
        }
    }

    public final void showDialog(String str) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // With a null parent the root's layout parameters are not applied; the dialog's window
            // decides the size.
            View view = getLayoutInflater().inflate(R.layout.dialog_alert, (ViewGroup) null);
            TextView textView = (TextView) view.findViewById(R.id.tv_title);
            TextView textView2 = (TextView) view.findViewById(R.id.tv_message);
            Button button = (Button) view.findViewById(R.id.btn_OK);
            textView.setText("温馨提示");
            textView2.setText(str);
            AlertDialog alertDialogCreate = builder.create();
            alertDialogCreate.setView(view);
            // The listener receives the created dialog, which is why create() runs before it is
            // attached.
            button.setOnClickListener(new DialogDismissListener2(alertDialogCreate, 0));
            alertDialogCreate.show();
            // getWindow can return null, so the transparent ColorDrawable, which replaces the
            // default dialog background behind the inflated layout, is set only when a window
            // exists.
            if (alertDialogCreate.getWindow() != null) {
                alertDialogCreate.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        } catch (Exception e) {
            f_2.B(e, new StringBuilder("showDialog 方法异常: "), TAG);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout and all view ids below come from the registration screen, with the register_
        // prefix.
        setContentView(R.layout.activity_register);
        Log.d(TAG, "onCreate 方法被调用");
        Log.d(TAG, "initViews 方法被调用");
        try {
            phoneNumEditText = (EditText) findViewById(R.id.register_phone_text);
            codeTextEditText = (EditText) findViewById(R.id.register_code_text);
            passwordEditText = (EditText) findViewById(R.id.register_password_text);
            correctPasswordEditText = (EditText) findViewById(R.id.register_correct_password_text);
            sendCodeTextView = (TextView) findViewById(R.id.register_send_code_button);
            loginTextView = (TextView) findViewById(R.id.register_login_button);
            registerButton = (CardView) findViewById(R.id.register_button);
            Log.d(TAG, "UI 元素初始化完成");
            Log.d(TAG, "phoneNumEditText: " + phoneNumEditText);
            Log.d(TAG, "codeTextEditText: " + codeTextEditText);
            Log.d(TAG, "passwordEditText: " + passwordEditText);
            Log.d(TAG, "correctPasswordEditText: " + correctPasswordEditText);
            Log.d(TAG, "sendCodeTextView: " + sendCodeTextView);
            Log.d(TAG, "loginTextView: " + loginTextView);
            Log.d(TAG, "registerButton: " + registerButton);
            if (registerButton != null) {
                registerButton.setOnClickListener(new PasswordClickListener(this, 2));
            } else {
                Log.e(TAG, "registerButton 为 null");
            }
        } catch (Exception e) {
            f_2.B(e, new StringBuilder("initViews 方法异常: "), TAG);
        }
        // Listener setup is in its own try block, so a failure during view lookup above still lets
        // listeners attach to the views that were found.
        try {
            Log.d(TAG, "setupClickListeners 方法被调用");
            Log.d(TAG, "设置发送验证码按钮点击监听器");
            if (sendCodeTextView != null) {
                sendCodeTextView.setOnClickListener(new PasswordClickListener(this, 0));
            } else {
                Log.e(TAG, "sendCodeTextView 为 null");
            }
            Log.d(TAG, "设置登录按钮点击监听器");
            if (loginTextView != null) {
                loginTextView.setOnClickListener(new PasswordClickListener(this, 1));
            } else {
                Log.e(TAG, "loginTextView 为 null");
            }
            if (phoneNumEditText != null) {
                // setFilters replaces any filters the layout declared, such as a length limit,
                // with this single CjkInputFilter.
                phoneNumEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
            if (passwordEditText != null) {
                passwordEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
            if (codeTextEditText != null) {
                codeTextEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
            if (correctPasswordEditText != null) {
                correctPasswordEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
        } catch (Exception e2) {
            f_2.B(e2, new StringBuilder("设置点击监听器异常: "), TAG);
        }
    }

    @Override
    public final void onDestroy() {
        // A null timer means no code was requested. Otherwise cancelling stops ticks aimed at the
        // destroyed screen.
        super.onDestroy();
        CountDownTimer countDownTimer = this.countDownTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
