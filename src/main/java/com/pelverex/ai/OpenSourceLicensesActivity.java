/*
 * 开源许可页：列出应用使用的开源组件及其许可证，由关于我们页进入，返回键经 NavigationClickListener(8) 关闭。
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Inflates the licences layout, gives its back view a NavigationClickListener built from this
 * activity and 8, and fills the content TextView from one string resource that holds the whole
 * licence text.
 */
public class OpenSourceLicensesActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licenses);
        findViewById(R.id.licenses_back).setOnClickListener(new NavigationClickListener(this, 8));
        TextView content = findViewById(R.id.licenses_content);
        content.setText(R.string.open_source_licenses_text);
    }
}
