/*
 * 消息详情页：显示 Intent 传入的 title、content、time 三项，返回键经 NavigationClickListener(6) 关闭。
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MessageDetailActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        findViewById(R.id.message_detail_back).setOnClickListener(new NavigationClickListener(this, 6));
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.message_detail_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.message_detail_content)).setText(intent.getStringExtra("content"));
        ((TextView) findViewById(R.id.message_detail_time)).setText(intent.getStringExtra("time"));
    }
}
