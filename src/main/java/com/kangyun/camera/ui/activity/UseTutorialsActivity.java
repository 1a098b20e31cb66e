/*
 * The KangYun usage-tutorial screen: shows the title passed in the "TitleName" extra above the
 * steps of a test-strip scan; the back button closes it.
 */
package com.kangyun.camera.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.R;

public class UseTutorialsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kysdk_activity_use_tutorials);
        // 标题由启动方通过 TitleName 传入
        String title = getIntent().getStringExtra("TitleName");
        TextView titleView = findViewById(R.id.kysdk_tv_title);
        titleView.setText(title != null ? title : getString(R.string.kysdk_str_use_tutorials));
        findViewById(R.id.kysdk_iv_back).setOnClickListener(v -> finish());
    }
}
