/*
 * Binds orders to item_order cards in one of two modes chosen by isAfterSale: refund status text
 * and colour with a footer action, or order status text with an optional confirm action. Then, in
 * both modes, it rebuilds the product rows and shows the action bar when the flags fit: merchant
 * actions for statuses "4" and "9", or buyer pay actions when isPaid and status is "1". Buttons
 * forward to the listener fields through ActionClickListener with a fixed integer per button. The
 * owner sets the flags and listeners on the public fields after construction, and bind reads them
 * each time.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelverex.ai.AfterSaleOrderSelectListener;
import com.pelverex.ai.ActionClickListener2;
import com.pelverex.ai.R;
import com.pelverex.ai.WaitPayOrderListener;
import com.pelverex.ai.WaitShipCallback;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.service.ActionClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表适配器。
 * 售后视图与普通订单视图共用同一 item 布局，按订单状态显示状态文字与操作按钮。
 */
public final class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; changes by the owner appear after the adapter is notified.
     */
    public final ArrayList<Order> orders;

    /**
     * Picks the status rendering: refund status when true, order status when false.
     */
    public boolean isAfterSale;
    public WaitPayOrderListener payListener;

    /**
     * With status "1", false shows the clickable confirm label and true shows a plain "待付款" and
     * allows the buyer pay actions.
     */
    public boolean isPaid;

    public OrderListAdapter(ArrayList<Order> orders) {
        this.orders = orders;
        // Default label, kept in a field declared below so the owner can replace it.
        this.confirmLabel = "确认收货";
    }

    @Override
    public final int getItemCount() {
        // A null list is treated as empty rather than failing.
        return orders != null ? orders.size() : 0;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All view lookups are done once per holder here, so binding only sets values.
        View view;
        OrderViewHolder holder;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order, parent, false);
        holder = new OrderViewHolder(view);
        holder.orderNo = view.findViewById(R.id.orderNo);
        holder.statusText = view.findViewById(R.id.statusText);
        holder.shopName = view.findViewById(R.id.shopName);
        holder.totalText = view.findViewById(R.id.totalText);
        holder.itemContainer = view.findViewById(R.id.itemContainer);
        holder.actionContainer = view.findViewById(R.id.actionContainer);
        holder.remindButton = view.findViewById(R.id.remindButton);
        holder.refundButton = view.findViewById(R.id.refundButton);
        holder.cancelButton = view.findViewById(R.id.cancelButton);
        holder.detailButton = view.findViewById(R.id.detailButton);
        holder.contactButton = view.findViewById(R.id.contactButton);
        holder.footerContainer = view.findViewById(R.id.footerContainer);
        holder.extraButton = view.findViewById(R.id.extraButton);
        holder.primaryAction = view.findViewById(R.id.primaryAction);
        holder.secondaryAction = view.findViewById(R.id.secondaryAction);

        return holder;

    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OrderViewHolder h = (OrderViewHolder) holder;
        Order order = orders.get(position);

        // The card is clickable only while orderListener is set; otherwise both listener and
        // clickable state are cleared, so a recycled card cannot fire an old handler.
        if (this.orderListener != null) {
            h.itemView.setClickable(true);
            h.itemView.setOnClickListener(new ActionClickListener(this, 10, order));
        } else {
            h.itemView.setOnClickListener(null);
            h.itemView.setClickable(false);
        }

        String orderNo;
        String status;

        orderNo = order.getId();
        status = order.getTime();

        h.orderNo.setText(orderNo);
        // The shopName view shows the value from order.getTime().
        h.shopName.setText(status);

        // 售后视图：按售后状态显示状态文字与颜色
        if (this.isAfterSale) {
            // Refund status codes "1" to "8" map to labels; null, empty or any other code keeps
            // the generic "售后".
            String tag = order.getRefundStatus();
            String cnStatus = "售后";
            if (tag != null && !tag.isEmpty()) {
                switch (tag) {
                    case "1":
                        cnStatus = "待审核";
                        break;
                    case "2":
                        cnStatus = "待寄回";
                        break;
                    case "3":
                        cnStatus = "已寄回";
                        break;
                    case "4":
                        cnStatus = "退款中(退货)";
                        break;
                    case "5":
                        cnStatus = "退款中(仅退款)";
                        break;
                    case "6":
                        cnStatus = "已拒绝";
                        break;
                    case "7":
                        cnStatus = "已退款";
                        break;
                    case "8":
                        cnStatus = "已关闭";
                        break;
                }
            }
            // Colours are ARGB; default grey stays for "8" and unknown codes, e.g. "4" gives blue
            // 0xFF2196F3.
            int statusColor = 0xFF999999;
            String statusTagColor = order.getRefundStatus();
            if (statusTagColor != null && !statusTagColor.isEmpty()) {
                switch (statusTagColor) {
                    case "1":
                    case "2":
                        statusColor = 0xFFFF9800;
                        break;
                    case "3":
                    case "4":
                    case "5":
                        statusColor = 0xFF2196F3;
                        break;
                    case "6":
                        statusColor = 0xFFFF5252;
                        break;
                    case "7":
                        statusColor = 0xFF4CAF50;
                        break;
                }
            }
            h.statusText.setText(cnStatus);
            h.statusText.setTextColor(statusColor);
            // Cleared here because in the other mode status "1" can make this view clickable, and
            // holders are shared between both modes.
            h.statusText.setClickable(false);
            h.statusText.setOnClickListener(null);
            // 显示按钮区
            if (h.footerContainer != null) {
                h.footerContainer.setVisibility(View.VISIBLE);
                if (h.extraButton != null) {
                    // Only the after-sale mode wires extraButton, with action 11 sent to
                    // afterSaleListener.
                    h.extraButton.setOnClickListener(new ActionClickListener(afterSaleListener, 11, order));
                }
            }
        } else {
            String tag = order.getOrderStatus();
            // Order status codes handled here: "1", "4", "9" and "3"; any other code shows "未知" in
            // grey.
            if ("1".equals(tag)) {
                if (!this.isPaid) {
                    // A null confirmLabel still shows the default text, but the listener below
                    // gets the raw field.
                    String txt = this.confirmLabel != null ? this.confirmLabel : "确认收货";
                    h.statusText.setText(txt);
                    h.statusText.setTextColor(0xFFFF6B6B);
                    h.statusText.setClickable(true);
                    // Receives the label, confirmListener, the order and shipListener; the other
                    // statuses clear the listener.
                    h.statusText.setOnClickListener(new ActionClickListener2(this.confirmLabel, this.confirmListener, order, this.shipListener));
                } else {
                    h.statusText.setText("待付款");
                    h.statusText.setTextColor(0xFFFF6B6B);
                    h.statusText.setClickable(false);
                    h.statusText.setOnClickListener(null);
                }
            } else if ("4".equals(tag)) {
                h.statusText.setText("待发货");
                h.statusText.setTextColor(0xFFFF9800);
                h.statusText.setClickable(false);
                h.statusText.setOnClickListener(null);
            } else if ("9".equals(tag)) {//已发货
                h.statusText.setText("已发货");
                h.statusText.setTextColor(0xFF4CAF50);
                h.statusText.setClickable(false);
                h.statusText.setOnClickListener(null);
            } else if ("3".equals(tag)) {
                h.statusText.setText("已完成");
                h.statusText.setTextColor(0xFF999999);
                h.statusText.setClickable(false);
                h.statusText.setOnClickListener(null);
            } else {
                h.statusText.setText("未知");
                h.statusText.setTextColor(0xFF999999);
                h.statusText.setClickable(false);
                h.statusText.setOnClickListener(null);
            }
        }
        // Hides the footer in normal mode, since a recycled holder may have been shown by the
        // after-sale branch above.
        if (!this.isAfterSale && h.footerContainer != null) {
            h.footerContainer.setVisibility(View.GONE);
        }

        h.totalText.setText("订单总额：¥" + order.getTotalAmt());

        // Required because holders are recycled: without it, a rebind would add product rows to
        // the previous order's rows.
        h.itemContainer.removeAllViews();
        List<OrderItem> items = order.getChildren();
        if (items != null && !items.isEmpty()) {
            // One item_order_item row is inflated per product, not attached during inflation, and
            // added after its fields are set.
            for (OrderItem item : items) {
                View itemView = LayoutInflater.from(h.itemView.getContext())
                        .inflate(R.layout.item_order_item, h.itemContainer, false);

                ImageView productImage = itemView.findViewById(R.id.productImage);
                TextView productName = itemView.findViewById(R.id.productName);
                TextView productPrice = itemView.findViewById(R.id.productPrice);
                TextView productQuantity = itemView.findViewById(R.id.productQuantity);
                TextView productSubtotal = itemView.findViewById(R.id.productSubtotal);
                Button returnButton = itemView.findViewById(R.id.returnButton);

                productName.setText(item.getProductName());
                productPrice.setText("¥" + item.getPrice());
                productQuantity.setText("x" + item.getNum());
                productSubtotal.setText("小计：¥" + item.getTotalAmt());

                // The per-product return button is always hidden in this list.
                returnButton.setVisibility(View.GONE);

                String imgUrl = item.getImageUrl();
                if (imgUrl != null && !imgUrl.isEmpty()) {
                    // Placeholder and error both use ic_app_green, so a failed load looks the same
                    // as a missing URL.
                    Glide.with(h.itemView.getContext())
                            .load(imgUrl)
                            .placeholder(R.drawable.ic_app_green)
                            .error(R.drawable.ic_app_green)
                            .centerCrop()
                            .into(productImage);
                } else {
                    productImage.setImageResource(R.drawable.ic_app_green);
                }

                h.itemContainer.addView(itemView);
            }
        }


        if (h.actionContainer != null) {
            String tag = order.getOrderStatus();
            // Merchant actions appear only for status "4" or "9", buyer actions only for status
            // "1" with isPaid, so the two never apply to one order at once.
            boolean merchWaitShip = this.isMerchant && "4".equals(tag);
            boolean merchWaitRecv = this.isMerchant && "9".equals(tag);
            boolean merchHasAction = merchWaitShip || merchWaitRecv;

            // 买家视图：待付款 (status=1) 才显示
            boolean buyerWaitPay = this.isPaid && "1".equals(tag);

            // E.g. a merchant seeing status "3" gets no action bar; a merchant seeing "9" gets it
            // with refund and cancel, plus remind when the order has an express number.
            if (!merchHasAction && !buyerWaitPay) {
                h.actionContainer.setVisibility(View.GONE);
            } else {
                h.actionContainer.setVisibility(View.VISIBLE);

                if (h.primaryAction != null) {
                    // primaryAction and secondaryAction switch opposite ways: secondary for the
                    // buyer pay case, primary for merchant cases.
                    h.primaryAction.setVisibility(buyerWaitPay ? View.GONE : View.VISIBLE);
                }
                if (h.secondaryAction != null) {
                    h.secondaryAction.setVisibility(buyerWaitPay ? View.VISIBLE : View.GONE);
                }

                if (h.remindButton != null) {
                    // Remind needs both status "9" for a merchant and an express number; action 12
                    // goes to remindListener.
                    if (!merchWaitRecv || !order.hasExpressNo()) {
                        h.remindButton.setVisibility(View.GONE);
                    } else {
                        h.remindButton.setVisibility(View.VISIBLE);
                        h.remindButton.setOnClickListener(new ActionClickListener(remindListener, 12, order));
                    }
                }

                if (h.refundButton != null) {
                    if (!merchHasAction) {
                        h.refundButton.setVisibility(View.GONE);
                    } else {
                        h.refundButton.setVisibility(View.VISIBLE);
                        // Only the text changes with hasRefund; the colour and action 13 to
                        // refundListener are the same either way.
                        if (order.hasRefund()) {
                            h.refundButton.setText("退款进度");
                            h.refundButton.setTextColor(0xFFFF9800);
                        } else {
                            h.refundButton.setText("申请退款");
                            h.refundButton.setTextColor(0xFFFF9800);
                        }
                        h.refundButton.setOnClickListener(new ActionClickListener(refundListener, 13, order));
                    }
                }

                if (h.cancelButton != null) {
                    if (!merchWaitRecv) {
                        h.cancelButton.setVisibility(View.GONE);
                    } else {
                        h.cancelButton.setVisibility(View.VISIBLE);
                        // Shown only for a merchant at status "9"; action 14 goes to shipListener.
                        h.cancelButton.setOnClickListener(new ActionClickListener(shipListener, 14, order));
                    }
                }

                if (h.detailButton != null) {
                    if (!buyerWaitPay) {
                        h.detailButton.setVisibility(View.GONE);
                    } else {
                        h.detailButton.setVisibility(View.VISIBLE);
                        // Detail and contact appear together in the buyer pay case, routing
                        // actions 15 and 16 to payListener and confirmListener.
                        h.detailButton.setOnClickListener(new ActionClickListener(payListener, 15, order));
                    }
                }

                if (h.contactButton != null) {
                    if (!buyerWaitPay) {
                        h.contactButton.setVisibility(View.GONE);
                    } else {
                        h.contactButton.setVisibility(View.VISIBLE);
                        h.contactButton.setOnClickListener(new ActionClickListener(confirmListener, 16, order));
                    }
                }
            }
        }
    }


    /**
     * Set by the owner after construction; bind reads them each time, so changes apply from the
     * next rebind.
     */
    public boolean isMerchant;
    public OrderActionListener orderListener;
    public WaitShipCallback shipListener;
    public WaitPayOrderListener confirmListener;
    public WaitShipCallback remindListener;
    public WaitShipCallback refundListener;
    public AfterSaleOrderSelectListener afterSaleListener;
    public String confirmLabel;

}
