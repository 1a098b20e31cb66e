/*
 * Shows a screen for binding a phone number after WeChat authorization. onCreate reads the
 * authorization code, openid, unionid, nickname and avatar from the launching Intent, and closes
 * at once when the code is missing or empty. Otherwise it wires the cancel and bind views to
 * WeChatBindPhoneClickListener instances, told apart by 0 and 1, and fills in the greeting and
 * round avatar. setLoading keeps the loading flag, the bind button's enabled state and its label
 * in step. The activity owns countDownTimer and cancels it in onDestroy.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

public class WeChatBindPhoneActivity extends BaseActivity {

    public static final int DEFAULT_VALUE;

    public EditText phoneInput, codeInput;
    public TextView cancelButton, bindButtonText, nameText;
    public CardView bindButton;
    public ImageView avatarView;

    public String wxCode, openId, unionId;
    public CountDownTimer countDownTimer;
    public boolean loading = false;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Turns off both enabled and clickable while a request runs, so repeated taps cannot start a
     * second bind. The null checks let it run even when onCreate returned before looking up the
     * views.
     */
    public final void setLoading(boolean isLoading) {
        loading = isLoading;
        if (bindButton != null) {
            bindButton.setEnabled(!isLoading);
            bindButton.setClickable(!isLoading);
        }
        if (bindButtonText != null) {
            bindButtonText.setText(isLoading ? "绑定中..." : "绑定并登录");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout);

        wxCode = getIntent().getStringExtra("wxCode");
        openId = getIntent().getStringExtra("openid");
        unionId = getIntent().getStringExtra("unionid");
        String wxNickname = getIntent().getStringExtra("wxNickname");
        String wxAvatar = getIntent().getStringExtra("wxAvatar");
        
        // A null or empty code ends the screen before any view lookup, so in that case every view
        // field stays null.
        if (wxCode == null || wxCode.isEmpty()) {
            Toast.makeText(this, "微信授权已过期，请重新登录", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        avatarView = findViewById(R.id.avatar_image_view);
        nameText = findViewById(R.id.name_text);
        codeInput = findViewById(R.id.code_input);
        phoneInput = findViewById(R.id.phone_input);
        cancelButton = findViewById(R.id.cancel_button);
        bindButton = findViewById(R.id.bind_button);
        bindButtonText = findViewById(R.id.bind_button_text);

        // The second argument picks the listener's action: 0 on the cancel view, 1 on the bind
        // card.
        cancelButton.setOnClickListener(new WeChatBindPhoneClickListener(this, 0));

        bindButton.setOnClickListener(new WeChatBindPhoneClickListener(this, 1));

        if (wxNickname != null && !wxNickname.isEmpty()) {
            nameText.setText("Hi, " + wxNickname);
        }
        if (wxAvatar != null && !wxAvatar.isEmpty()) {
            Glide.with(this).load(wxAvatar).circleCrop().into(avatarView);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The timer may never have been created, hence the null check; cancelling stops it from
        // ticking into a destroyed activity.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
