/*
 * Confirmation screen shown after an order is placed. It displays the amount and order number
 * taken from the "totalAmount" and "orderNumber" intent extras. Its buttons are wired to
 * OrderSuccessClickListener with action codes 0 to 2. The system back action returns to the shop
 * screen instead of the previous screen.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OrderSuccessActivity extends AppCompatActivity {
    public static final int NO_VALUE = 0;

    public TextView amountText;
    public TextView orderNumberText;

    @Override
    public final void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing shop activity and removes everything above
        // it, so back never lands on the checkout flow; this screen then finishes itself.
        Intent intent = new Intent(this, AIShopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);
        ImageView backBtn = findViewById(R.id.back_btn);
        // Each view is null-checked so a layout without that view just skips the binding.
        if (backBtn != null) {
            backBtn.setOnClickListener(new OrderSuccessClickListener(this, 0));
        }
        amountText = findViewById(R.id.amount_text);
        orderNumberText = findViewById(R.id.order_number_text);
        TextView orderBtn = findViewById(R.id.view_order_btn);
        if (orderBtn != null) {
            orderBtn.setOnClickListener(new OrderSuccessClickListener(this, 1));
        }
        TextView continueBtn = findViewById(R.id.continue_shopping_btn);
        if (continueBtn != null) {
            continueBtn.setOnClickListener(new OrderSuccessClickListener(this, 2));
        }
        String orderNum = getIntent().getStringExtra("orderNumber");
        String totalAmount = getIntent().getStringExtra("totalAmount");
        // A missing extra leaves the layout's default text in place; an amount such as "99.00" is
        // shown as "¥ 99.00".
        if (amountText != null && totalAmount != null) {
            String sb = "¥ " + totalAmount;
            amountText.setText(sb);
        }
        if (orderNumberText != null && orderNum != null) {
            orderNumberText.setText(orderNum);
        }
    }
}
