/*
 * Drives the registration screen. onCreate first checks privacy consent with App. If consent is
 * missing, it shows the consent dialog with two RegisterPrivacyCallback instances and binds no
 * views. Otherwise it runs initViews and then setupClickListeners. initViews binds the input
 * fields and buttons, attaches PasswordEditHelper to both password fields and sets the register
 * listener. setupClickListeners wires the send-code and login views and the input filters.
 * startCountDown disables the send-code view and keeps the started timer, which onDestroy cancels.
 * showDialog displays a message in a custom dialog.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.cardview.widget.CardView;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.CjkInputFilter;
import com.pelverex.ai.util.PasswordEditHelper;

public class RegisterActivity extends BaseActivity {
    public EditText phoneEditText;
    public EditText codeEditText;
    public EditText passwordEditText;
    public EditText confirmPasswordEditText;
    public TextView sendCodeView;
    public TextView loginView;
    public CardView registerButton;
    /**
     * Kept so onDestroy can cancel a countdown that is still running. It stays null until
     * startCountDown runs.
     */
    public CountDownTimer countDownTimer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Log.d("RegisterActivity", "onCreate 方法被调用");

        // 检查是否需要显示隐私协议对话框
        if (!App.getInstance().isPrivacyPolicyAgreed()) {
            App.getInstance().showPrivacyConsentDialog(this, 
                new RegisterActionRunnable(this, 0),
                new RegisterActionRunnable(this, 1)
            );
        } else {
            // The order matters: setupClickListeners reads fields assigned by initViews. Reversed,
            // every null check would fail and only error logs would result.
            initViews();
            setupClickListeners();
        }
    }

    /**
     * 初始化UI元素
     */
    public final void initViews() {
        Log.d("RegisterActivity", "initViews 方法被调用");
        
        // One try covers all the binding. An exception partway through is logged, and the fields
        // not yet assigned stay null.
        try {
            phoneEditText = findViewById(R.id.edit_phone_text);
            codeEditText = findViewById(R.id.edit_code_text);
            passwordEditText = findViewById(R.id.edit_password);
            confirmPasswordEditText = findViewById(R.id.edit_correct_password);
            sendCodeView = findViewById(R.id.tv_send_code);
            loginView = findViewById(R.id.btn_login);
            registerButton = findViewById(R.id.btn_register);
            
            Log.d("RegisterActivity", "UI 元素初始化完成");
            Log.d("RegisterActivity", "phoneNumEditText: " + phoneEditText);
            Log.d("RegisterActivity", "codeTextEditText: " + codeEditText);
            Log.d("RegisterActivity", "passwordEditText: " + passwordEditText);
            Log.d("RegisterActivity", "correctPasswordEditText: " + confirmPasswordEditText);
            Log.d("RegisterActivity", "sendCodeTextView: " + sendCodeView);
            Log.d("RegisterActivity", "loginTextView: " + loginView);
            Log.d("RegisterActivity", "registerButton: " + registerButton);
            
            if (passwordEditText != null) {
                // The helper is built and not stored; its work is done through the field passed to
                // it.
                new PasswordEditHelper(passwordEditText);
            }
            if (confirmPasswordEditText != null) {
                new PasswordEditHelper(confirmPasswordEditText);
            }
            
            // 确保 registerButton 已初始化
            if (registerButton != null) {
                // The send-code, login and register views all use RegisterClickListener and differ
                // only by the number passed in.
                registerButton.setOnClickListener(new RegisterClickListener(this, 2));
            } else {
                Log.e("RegisterActivity", "registerButton 为 null");
            }
        } catch (Exception e) {
            Log.e("RegisterActivity", "initViews 方法异常: " + e.getMessage(), e);
        }
    }

    /**
     * 设置点击监听器
     */
    public final void setupClickListeners() {
        try {
            Log.d("RegisterActivity", "setupClickListeners 方法被调用");
            
            // 发送验证码
            Log.d("RegisterActivity", "设置发送验证码按钮点击监听器");
            if (sendCodeView != null) {
                sendCodeView.setOnClickListener(new RegisterClickListener(this, 0));
            } else {
                Log.e("RegisterActivity", "sendCodeTextView 为 null");
            }
            
            // 登录
            Log.d("RegisterActivity", "设置登录按钮点击监听器");
            if (loginView != null) {
                loginView.setOnClickListener(new RegisterClickListener(this, 1));
            } else {
                Log.e("RegisterActivity", "loginTextView 为 null");
            }
            
            // 设置输入过滤
            if (phoneEditText != null) {
                // setFilters replaces the field's whole filter array with this single
                // CjkInputFilter. The same is done for all four inputs.
                phoneEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
            if (passwordEditText != null) {
                passwordEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
            if (codeEditText != null) {
                codeEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
            if (confirmPasswordEditText != null) {
                confirmPasswordEditText.setFilters(new InputFilter[]{new CjkInputFilter()});
            }
        } catch (Exception e) {
            Log.e("RegisterActivity", "设置点击监听器异常: " + e.getMessage(), e);
        }
    }

    /**
     * 倒计时
     */
    public static void startCountDown(RegisterActivity activity) {
        try {
            if (activity.sendCodeView != null) {
                activity.sendCodeView.setEnabled(false);
                // CountDownTimer.start returns the same timer, so the stored reference is the
                // running countdown.
                activity.countDownTimer = new VerificationCountdown(activity, 3).start();
            }
        } catch (Exception e) {
            Log.e("RegisterActivity", "startCountDown 方法异常: " + e.getMessage(), e);
        }
    }

    /**
     * 显示自定义 Dialog 弹窗
     */
    public final void showDialog(String message) {
        try {
            // 创建 AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Inflated with no parent, because the view is attached to the dialog afterwards
            // through setView.
            View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_layout, null);
            
            TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
            TextView messageTextView = dialogView.findViewById(R.id.dialog_message);
            Button closeButton = dialogView.findViewById(R.id.dialog_close_button);
            
            titleTextView.setText("温馨提示");
            messageTextView.setText(message);
            
            // 创建 Dialog
            AlertDialog dialog = builder.create();
            dialog.setView(dialogView);
            
            // 设置关闭按钮点击事件
            closeButton.setOnClickListener(v -> dialog.dismiss());
            
            dialog.show();
            
            // 设置 Dialog 背景为透明
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            
        } catch (Exception e) {
            Log.e("RegisterActivity", "showDialog 方法异常: " + e.getMessage(), e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops further ticks after the activity is gone. The null check covers screens where no
        // countdown was ever started.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
