/*
 * Order page for items awaiting receipt. onCreate only inflates the layout and attaches
 * WaitReceiveClickListener to the back icon (type 0) and to tv_view (type 1).
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 待收货订单页
 */
public class WaitReceiveActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_receive);

        ImageView backView = findViewById(R.id.iv_back);
        if (backView != null) {
            backView.setOnClickListener(new WaitReceiveClickListener(this, 0));
        }

        // tv_view is not null-checked, so the layout must contain it.
        View viewButton = findViewById(R.id.tv_view);
        viewButton.setOnClickListener(new WaitReceiveClickListener(this, 1));

    }
}
