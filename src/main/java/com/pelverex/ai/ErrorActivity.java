/*
 * Shows an error message built from the desc and suggestion intent extras, and sends both the back
 * button and system back to HealthDetectorActivity. It registers itself as App's current activity
 * on create and resume, and clears that on pause and destroy.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppUtils;

public class ErrorActivity extends androidx.appcompat.app.BaseActivity {
    public static final int DEFAULT_CODE = 0;
    public TextView messageView;

    @Override
    public final void onBackPressed() {
        Intent intent = new Intent(this, HealthDetectorActivity.class);
        // 603979776 is CLEAR_TOP | SINGLE_TOP. An existing HealthDetectorActivity is reused and
        // the screens above it are dropped, instead of a new one being opened.
        intent.setFlags(603979776);
        startActivity(intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        AppUtils.applyWindowInsets(this);
        App.getInstance().setCurrentActivity(this);
        this.messageView = (TextView) findViewById(R.id.error_message);
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new NavigationClickListener(this, 4));
        String desc = getIntent().getStringExtra("desc");
        String suggestion = getIntent().getStringExtra("suggestion");
        StringBuilder finalMessage = new StringBuilder();
        // Each part is trimmed, and missing or blank parts are skipped. A blank line goes between
        // them only when both are present, so desc "Timeout" and suggestion "Retry" show as
        // Timeout, a blank line, then Retry.
        if (desc != null && !desc.trim().isEmpty()) {
            finalMessage.append(desc.trim());
        }
        if (suggestion != null && !suggestion.trim().isEmpty()) {
            if (finalMessage.length() > 0) {
                finalMessage.append("\n\n");
            }
            finalMessage.append(suggestion.trim());
        }
        // When neither extra has any text, a generic fallback message is shown.
        this.messageView.setText(finalMessage.length() > 0 ? finalMessage.toString() : "发生未知错误");
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Because it is cleared on pause as well as on destroy, App holds no current activity from
        // this screen once it leaves the foreground.
        App.getInstance().clearCurrentActivity();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        App.getInstance().clearCurrentActivity();
    }
}
