package app.adapter;

import com.pelverex.ai.model.Order;

/**
 * 订单列表项动作回调（点击订单卡片）。
 */
public interface OrderActionListener {
    /** 点击订单卡片。 */
    void onOrderAction(Order order);
}
