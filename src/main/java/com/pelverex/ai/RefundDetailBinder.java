/*
 * Fills the refund detail screen in one run: header fields, a list of refunded items parsed from
 * JSON, a four-step progress bar, action buttons and, for some states, an asynchronous request. It
 * reads its state from the activity taken from the holder. pendingLabel picks the title, colour
 * and current step, and the status text picks between the two step lists. Views are built in code
 * and added to containers that are cleared first, so running it again redraws the screen rather
 * than duplicating it. It ends with updateStatusView once all views are set.
 */
package com.pelverex.ai;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import sytafen.retrofit2.MultiCallbackHolder;

import logging.AppLogger;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RefundDetailActivity 退款详情绑定 Runnable
 */
public final class RefundDetailBinder implements Runnable {
    public final MultiCallbackHolder holder;
    public final String price;
    public final String status;
    public final String time;
    public final String contact;
    public final String itemsJson;
    public final String refundInfo;
    public RefundDetailBinder(MultiCallbackHolder holder, String price, String status, String time, String contact, String itemsJson, String refundInfo) {
        this.holder = holder;
        this.price = price;
        this.status = status;
        this.time = time;
        this.contact = contact;
        this.itemsJson = itemsJson;
        this.refundInfo = refundInfo;
    }
    @Override
    public final void run() {
        MultiCallbackHolder holder = this.holder;
        RefundDetailActivity activity = (RefundDetailActivity) holder.c;
        TextView priceText = activity.findViewById(R.id.tv_refund_price);
        // The price is prefixed with a yuan sign exactly as given; no number formatting is
        // applied.
        priceText.setText("¥" + price);
        activity.fieldView4.setText(status);
        TextView timeText = activity.findViewById(R.id.tv_refund_time);
        timeText.setText(time);
        TextView contactText = activity.findViewById(R.id.tv_refund_contact);
        contactText.setText(contact);
        TextView refundNoText = activity.findViewById(R.id.tv_refund_no);
        refundNoText.setText(activity.refundNo);
        LinearLayout itemsContainer = activity.findViewById(R.id.ll_refund_items);
        // A missing container skips the whole item list; a null or empty itemsJson leaves the
        // cleared container empty.
        if (itemsContainer != null) {
            itemsContainer.removeAllViews();
            if (itemsJson != null && !itemsJson.isEmpty()) {
                try {
                    JSONArray items = new JSONArray(itemsJson);
                    // Missing keys fall back to an empty name, price "0", quantity 1 and no image.
                    // Any parse error ends the loop and is logged, but rows already added stay on
                    // screen.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String name = item.optString("name", "");
                        String inPrice = item.optString("price", "0");
                        int qty = item.optInt("qty", 1);
                        String img = item.optString("img", "");
                        LinearLayout itemRow = new LinearLayout(activity);
                        itemRow.setOrientation(LinearLayout.HORIZONTAL);
                        itemRow.setGravity(Gravity.CENTER_VERTICAL);
                        itemRow.setPadding(0, activity.dpToPx(6), 0, activity.dpToPx(6));
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row spans the full
                        // width and fits its content's height.
                        itemRow.setLayoutParams(new LinearLayout.LayoutParams(
                                -1, -2));
                        ImageView itemIcon = new ImageView(activity);
                        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                                activity.dpToPx(48), activity.dpToPx(48));
                        iconLp.rightMargin = activity.dpToPx(10);
                        itemIcon.setLayoutParams(iconLp);
                        itemIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        itemIcon.setBackgroundColor(0xfff5f5f5);
                        // An empty resolved URL shows the fixed drawable directly; otherwise Glide
                        // loads the URL and uses the same drawable while loading and on error.
                        String avatarUrl = AppUtils.normalizeAvatarUrl(img);
                        boolean hasImg = !avatarUrl.isEmpty();
                        if (hasImg) {
                            Glide.with(activity).load(avatarUrl)
                                    .placeholder(R.drawable.ic_order_placeholder)
                                    .error(R.drawable.ic_order_placeholder).into(itemIcon);
                        } else {
                            itemIcon.setImageResource(R.drawable.ic_order_placeholder);
                        }
                        itemRow.addView(itemIcon);
                        LinearLayout itemText = new LinearLayout(activity);
                        itemText.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                                0, -2, 1f);
                        itemText.setLayoutParams(textLp);
                        TextView itemName = new TextView(activity);
                        itemName.setText(name);
                        itemName.setTextSize(14);
                        itemName.setTextColor(0xff333333);
                        itemName.setMaxLines(2);
                        itemText.addView(itemName);
                        TextView itemPrice = new TextView(activity);
                        // For example, price "12.5" and qty 2 render as "¥12.5  ×2".
                        itemPrice.setText("¥" + inPrice + "  ×" + qty);
                        itemPrice.setTextSize(12);
                        itemPrice.setTextColor(0xffff6b6b);
                        itemPrice.setPadding(0, activity.dpToPx(4), 0, 0);
                        itemText.addView(itemPrice);
                        itemRow.addView(itemText);
                        itemsContainer.addView(itemRow);
                        // Dividers go only between rows, so three items give two dividers.
                        if (i < items.length() - 1) {
                            View divider = new View(activity);
                            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                                    -1, activity.dpToPx(1));
                            divLp.topMargin = activity.dpToPx(4);
                            divLp.bottomMargin = activity.dpToPx(4);
                            divider.setLayoutParams(divLp);
                            divider.setBackgroundColor(0xffeeeeee);
                            itemsContainer.addView(divider);
                        }
                    }
                } catch (Exception e) {
                    Log.e("RefundDetail", "解析refund_items失败", e);
                }
            }
        }
        // True only for that exact status string. This one flag picks the step list, the refund
        // amount card and the return shipping branches below.
        boolean isPartialRefund = "退货退款".equals(status);
        if (isPartialRefund) {
            View refundAmountCard = activity.findViewById(R.id.ll_refund_amount);
            refundAmountCard.setVisibility(View.VISIBLE);
            TextView refundValue = activity.findViewById(R.id.tv_refund_value);
            refundValue.setText(refundInfo);
        }

        String[] stepNames = isPartialRefund
                ? new String[]{"商家审核", "寄回商品", "商家退款", "退款完成"}
                : new String[]{"提交申请", "商家审核", "商家退款", "退款完成"};
        int stepIndex;
        String titleText;
        String pendingLabel = activity.refundStatus;
        // pendingLabel must not be null, since a switch on a null String throws
        // NullPointerException. Unrecognised labels fall to step 0 with the unknown title.
        switch (pendingLabel) {
            case "1":
                // The partial list has no submit step, so a pending review sits at index 0 there
                // and at index 1 in the other list.
                stepIndex = isPartialRefund ? 0 : 1;
                titleText = "待审核";
                break;
            case "2":
                stepIndex = 1;
                titleText = isPartialRefund ? "待寄回" : "审核通过";
                break;
            case "3":
                stepIndex = 2;
                titleText = isPartialRefund ? "已寄回" : "等待商家退款";
                break;
            case "4":
            case "5":
                stepIndex = 2;
                titleText = "退款中";
                break;
            case "6":
                stepIndex = 0;
                titleText = "已拒绝";
                break;
            case "7":
                // Index 4 is past the last step, so every step and every connecting line is drawn
                // green.
                stepIndex = 4;
                titleText = "退款完成";
                break;
            case "8":
                stepIndex = 0;
                titleText = "已关闭";
                break;
            case "0":
                stepIndex = 0;
                titleText = "已取消";
                break;
            default:
                stepIndex = 0;
                titleText = "未知";
                break;
        }
        // Green for label 7, red for the closed labels 6, 8 and 0, and orange for everything else.
        int statusColor = "7".equals(pendingLabel) ? 0xFF4CAF50
                : ("6".equals(pendingLabel) || "8".equals(pendingLabel) || "0".equals(pendingLabel)) ? 0xFFFF5252
                : 0xFFFF9800;
        activity.titleView.setText(titleText);
        activity.titleView.setTextColor(statusColor);

        activity.logisticsContainer.removeAllViews();
        // The closed labels all use step 0, so in the loop no step is below the index and all four
        // steps turn red.
        boolean terminal = "6".equals(pendingLabel) || "8".equals(pendingLabel) || "0".equals(pendingLabel);
        for (int i = 0; i < stepNames.length; i++) {
            TextView dot = new TextView(activity);
            dot.setText("●");
            dot.setTextSize(10);
            dot.setGravity(Gravity.CENTER);
            TextView label = new TextView(activity);
            label.setText(stepNames[i]);
            label.setTextSize(11);
            // Steps before the index are done (green dot, dark label), the step at the index is
            // current (blue), and later ones are grey. For example, label 3 on the non-partial
            // list gives steps 0 and 1 green, step 2 blue and step 3 grey.
            if (i < stepIndex) {
                dot.setTextColor(0xFF4CAF50);
                label.setTextColor(0xFF333333);
            } else if (i == stepIndex && !terminal) {
                dot.setTextColor(0xFF2196F3);
                label.setTextColor(0xFF2196F3);
            } else {
                if (terminal) {
                    dot.setTextColor(0xFFFF5252);
                    label.setTextColor(0xFFFF5252);
                } else {
                    dot.setTextColor(0xFFDDDDDD);
                    label.setTextColor(0xFF999999);
                }
            }
            LinearLayout stepLayout = new LinearLayout(activity);
            stepLayout.setOrientation(LinearLayout.VERTICAL);
            stepLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            stepLayout.addView(dot);
            stepLayout.addView(label);
            activity.logisticsContainer.addView(stepLayout);
            if (i < stepNames.length - 1) {
                View line = new View(activity);
                // Sizes are dp multiplied by display density and truncated; at density 2.0 the
                // line is 60 by 6 px with 2 dp, or 4 px, margins on each side.
                int lineW = (int) (30 * activity.getResources().getDisplayMetrics().density);
                int lineH = (int) (3 * activity.getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(lineW, lineH);
                lineLp.gravity = Gravity.CENTER_VERTICAL;
                lineLp.leftMargin = (int) (2 * activity.getResources().getDisplayMetrics().density);
                lineLp.rightMargin = (int) (2 * activity.getResources().getDisplayMetrics().density);
                // A line is green when the step on its left is done, so at index 2 the first two
                // lines are green and the third is grey.
                line.setBackgroundColor(i < stepIndex ? 0xFF4CAF50 : 0xFFDDDDDD);
                line.setLayoutParams(lineLp);
                activity.logisticsContainer.addView(line);
            }
        }

        View shippedBtn = activity.findViewById(R.id.ll_refund_shipped);
        // This branch runs only for label 2 in the partial flow, and only if the button view
        // exists.
        if ("2".equals(activity.refundStatus) && "退货退款".equals(status)) {
            if (shippedBtn != null) {
                shippedBtn.setVisibility(View.VISIBLE);
                View cancelView = activity.findViewById(R.id.btn_submit_tracking);
                cancelView.setOnClickListener(new RefundActionListener(holder, 0));
            }
        }

        // The bottom view is made visible and clickable only for label 1; in other states it keeps
        // whatever visibility the layout gave it.
        if ("1".equals(activity.refundStatus)) {
            activity.bottomView.setVisibility(View.VISIBLE);
            activity.bottomView.setOnClickListener(new RefundActionListener(holder, 1));
        }

        // Outside labels 2 and 3 of the partial flow, emptyView is simply hidden. Inside them, it
        // is hidden only when an order number exists, and then the request is sent.
        if ("退货退款".equals(status)
                && ("2".equals(activity.refundStatus) || "3".equals(activity.refundStatus))) {
            if (!TextUtils.isEmpty(activity.orderNo)) {
                if (activity.emptyView != null) {
                    activity.emptyView.setVisibility(View.GONE);
                }
                String itsid = App.getInstance().getItsid();
                String itsidParam;
                // An empty itsid drops the parameter entirely. Otherwise it is URL-encoded as
                // UTF-8, and on an encoding error the raw value is used.
                if (TextUtils.isEmpty(itsid)) {
                    itsidParam = "";
                } else {
                    try {
                        itsid = URLEncoder.encode(itsid, StandardCharsets.UTF_8.name());
                    } catch (Exception e) {
                        // 编码失败时保留原值
                    }
                    itsidParam = "&itsid=" + itsid;
                }
                String orderNo = activity.orderNo;
                try {
                    orderNo = URLEncoder.encode(orderNo, StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    // 编码失败时保留原值
                }
                // weChatUrl is joined directly to the query text, so it must already end where
                // query parameters can begin.
                String url = AppConstants.weChatUrl
                        + "itjid=11661&itcid=11661"
                        + itsidParam
                        + "&orderNo=" + orderNo;
                AppLogger.logMessage("退货地址请求: ", url, "RefundDetail");
                // enqueue runs the call off the main thread and returns at once. The response goes
                // to RefundCancelCallback, so nothing after this line waits for it.
                activity.httpClient.newCall(new Request.Builder().url(url).get().build())
                        .enqueue(new RefundCancelCallback(activity));
            }
        } else if (activity.emptyView != null) {
            activity.emptyView.setVisibility(View.GONE);
        }
        // This call is reached on every path, whichever branches above were taken.
        activity.updateStatusView(null, false);
    }
}
