/*
 * Shows AI advice text passed in the "extra_content" extra, with a back button, and falls back to
 * a fixed placeholder message when the extra is null or empty.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AiAdviceDetailActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_advice_detail);
        View btnBack = findViewById(R.id.btn_back);
        TextView tvAdviceContent = (TextView) findViewById(R.id.tv_advice_content);
        btnBack.setOnClickListener(new BackClickListener(this, 2));
        String content = getIntent().getStringExtra("extra_content");
        TextView textView = tvAdviceContent;
        // TextUtils.isEmpty treats null and "" alike, so a missing extra shows the placeholder
        // text.
        textView.setText(TextUtils.isEmpty(content) ? "暂无 AI 建议内容" : content);
    }
}
