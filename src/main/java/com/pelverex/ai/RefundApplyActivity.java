/*
 * Shows a refund application form for one order passed in through the launching Intent. It builds
 * one row per order item with a checkbox, picture, name, price and a quantity stepper. It also
 * wires the refund type choices, the reason choices, the submit button and the loading overlay.
 * Two lists, checkedStates and quantities, are kept parallel to the order's children by index.
 * updateRefundAmount reads them to show the total of checked items. The row listeners are handed
 * this activity and the row index, which ties each control to its slot.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.util.AppUtils;

public class RefundApplyActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX = 0;
    public Order order;
    public String refundType = "仅退款";
    public String refundRemark = "";
    public LinearLayout itemsContainer;
    public TextView refundAmountView;
    public View loadingView;
    public boolean submitting = false;

    /**
     * Index i in checkedStates, in quantities and in order.getChildren() always refers to the same
     * item. Both lists are filled in onCreate before any row or listener exists.
     */
    public final java.util.ArrayList<Boolean> checkedStates = new java.util.ArrayList<>();
    public final java.util.ArrayList<Integer> quantities = new java.util.ArrayList<>();

    /**
     * Static and independent of activity state: selected views get white text on the selected
     * drawable, and others get grey text on the plain background.
     */
    public static void setSelectedStyle(TextView tv, boolean selected) {
        tv.setTextColor(selected ? 0xFFFFFFFF : 0xFF666666);
        tv.setBackgroundResource(selected ? R.drawable.refund_spec_selected : R.drawable.refund_spec_bg);
    }

    /**
     * applyDimension scales by screen density and the cast truncates. For example, 8 dp at density
     * 2.75 gives 22.0, so 22 px; at density 1.5 it gives 12 px.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Adds price times quantity for checked items only. An item whose price is missing or does not
     * parse adds nothing, and the loop continues. For example, "12.50" x 2 checked plus "3" x 1
     * unchecked shows 25.00.
     */
    public final void updateRefundAmount() {
        double total = 0;
        for (int i = 0; i < order.getChildren().size(); i++) {
            if (checkedStates.get(i)) {
                OrderItem item = (OrderItem) order.getChildren().get(i);
                try { total += Double.parseDouble(item.getPrice()) * quantities.get(i); } catch (Exception ignored) {}
            }
        }
        refundAmountView.setText("退款金额：¥" + String.format("%.2f", total));
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_apply);

        // The caller must put an Order under the key "order". A null order or an empty item list
        // shows a toast and finishes. The return keeps the rest of onCreate from running on
        // missing data.
        order = (Order) getIntent().getSerializableExtra("order");
        if (order == null || order.getChildren() == null || order.getChildren().isEmpty()) {
            Toast.makeText(this, "订单数据异常", Toast.LENGTH_SHORT).show();
            finish(); return;
        }

        // Each item starts checked with quantity 1, then the 1 is replaced by the parsed num. A
        // num of "3" gives 3, while a missing or non-numeric num keeps 1.
        for (OrderItem item : (java.util.List<OrderItem>) order.getChildren()) {
            checkedStates.add(true); quantities.add(1);
            try { quantities.set(quantities.size()-1, Integer.parseInt(item.getNum())); } catch (Exception ignored) {}
        }

        View backArrow = findViewById(R.id.img_logistics_back);
        if (backArrow != null) backArrow.setOnClickListener(v -> finish());

        TextView tvOrderNo = findViewById(R.id.tv_refund_order_no);
        tvOrderNo.setText("订单号：" + order.getId());

        itemsContainer = findViewById(R.id.refund_apply_products);
        refundAmountView = findViewById(R.id.tv_refund_amount);

        // Clears whatever the container already holds, so it ends with exactly one row per item.
        itemsContainer.removeAllViews();
        for (int i = 0; i < order.getChildren().size(); i++) {
            OrderItem item = (OrderItem) order.getChildren().get(i);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row spans the full width and is as
            // tall as its content.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.bottomMargin = dpToPx(8);
            row.setLayoutParams(rowLp);
            row.setBackgroundColor(getColor(R.color.white));

            CheckBox cb = new CheckBox(this);
            cb.setChecked(checkedStates.get(i));
            // The listener gets the row index, matching the checkedStates slot for this row.
            cb.setOnCheckedChangeListener(new RefundCheckListener(this, i));
            row.addView(cb);

            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
            ivLp.leftMargin = dpToPx(6); iv.setLayoutParams(ivLp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // An empty resolved URL skips Glide and shows the fallback drawable directly. The same
            // drawable also serves as Glide's placeholder and error image.
            String url = AppUtils.normalizeAvatarUrl(item.getImageUrl());
            if (!url.isEmpty()) Glide.with(this).load(url).placeholder(R.drawable.scholartransparentpicture).error(R.drawable.scholartransparentpicture).into(iv);
            else iv.setImageResource(R.drawable.scholartransparentpicture);
            row.addView(iv);

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the name and price column take all space left between
            // the picture and the quantity controls.
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1);
            infoLp.leftMargin = dpToPx(8); info.setLayoutParams(infoLp);

            TextView nameTv = new TextView(this);
            nameTv.setText(item.getProductName()); nameTv.setTextSize(13); nameTv.setTextColor(0xFF333333); nameTv.setMaxLines(1);
            info.addView(nameTv);

            TextView priceTv = new TextView(this);
            priceTv.setText("¥" + item.getPrice()); priceTv.setTextSize(12); priceTv.setTextColor(0xFFFF6B6B);
            info.addView(priceTv);
            row.addView(info);

            LinearLayout qtyRow = new LinearLayout(this);
            qtyRow.setOrientation(LinearLayout.HORIZONTAL);
            qtyRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Parsed from num with the same fallback of 1 as the starting quantity, so the value
            // given to the plus listener equals the row's initial count.
            int maxQty = 1;
            try { maxQty = Integer.parseInt(item.getNum()); } catch (Exception ignored) {}

            TextView btnMinus = new TextView(this);
            btnMinus.setText("−"); btnMinus.setTextSize(16); btnMinus.setGravity(android.view.Gravity.CENTER);
            btnMinus.setWidth(dpToPx(28)); btnMinus.setHeight(dpToPx(28)); btnMinus.setTextColor(0xFF666666); btnMinus.setBackgroundColor(0xFFEEEEEE);
            // The minus listener receives the whole quantity row, while the plus listener below
            // receives the count view directly.
            btnMinus.setOnClickListener(new ActionClickListener(this, i, qtyRow));
            qtyRow.addView(btnMinus);

            TextView tvNum = new TextView(this);
            // The id is offset by the row index, so each row's count view gets a different id.
            tvNum.setId(999+i); tvNum.setText(String.valueOf(quantities.get(i)));
            tvNum.setTextSize(14); tvNum.setGravity(android.view.Gravity.CENTER); tvNum.setWidth(dpToPx(32)); tvNum.setTextColor(0xFF333333);
            qtyRow.addView(tvNum);

            TextView btnPlus = new TextView(this);
            btnPlus.setText("+"); btnPlus.setTextSize(16); btnPlus.setGravity(android.view.Gravity.CENTER);
            btnPlus.setWidth(dpToPx(28)); btnPlus.setHeight(dpToPx(28)); btnPlus.setTextColor(0xFF666666); btnPlus.setBackgroundColor(0xFFEEEEEE);
            btnPlus.setOnClickListener(new QuantityIncrementListener(this, i, maxQty, tvNum));
            qtyRow.addView(btnPlus);
            row.addView(qtyRow);

            itemsContainer.addView(row);
        }

        TextView tvTypeOnly = findViewById(R.id.refund_type_only);
        TextView tvTypeReturn = findViewById(R.id.refund_type_return);
        // One listener instance serves both refund type views. Either view may be absent from the
        // layout, hence the null checks.
        View.OnClickListener typeListener = new SaveClickListener(9, this, tvTypeOnly, tvTypeReturn);
        if (tvTypeOnly != null) tvTypeOnly.setOnClickListener(typeListener);
        if (tvTypeReturn != null) tvTypeReturn.setOnClickListener(typeListener);

        // Five reason views are looked up by id, and any one missing from the layout is skipped.
        int[] remarkIds = {R.id.reason_1, R.id.reason_2, R.id.reason_3, R.id.reason_4, R.id.reason_5};
        for (int i = 0; i < 5; i++) {
            TextView tv = findViewById(remarkIds[i]);
            if (tv != null) {
                tv.setOnClickListener(new ViewClickListener(this, 13, tv));
            }
        }

        // Not null-checked, so the layout must contain the submit button or onCreate throws here.
        findViewById(R.id.refund_submit_btn).setOnClickListener(new RefundClickListener(this, 1));

        // Loading
        loadingView = findViewById(R.id.refund_loading);
        // The loading view, its inner view and its text view must all exist, since each lookup is
        // used without a null check.
        View loadingInner = loadingView.findViewById(R.id.refund_loading_inner);
        TextView loadingText = loadingInner.findViewById(R.id.refund_loading_text);
        loadingText.setText("正在提交申请，请稍候…");

        // Runs last, after the lists are filled, so the first total covers every item at its
        // parsed quantity.
        updateRefundAmount();
    }
}
