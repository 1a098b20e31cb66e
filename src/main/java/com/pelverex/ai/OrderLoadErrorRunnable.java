/*
 * Shows an error through the owner's order activity, with the message chosen by type: 0 and 1 both
 * give the load-failure text, and any other type gives the network-error text.
 */
package com.pelverex.ai;

/**
 * 按 type 在订单详情页显示对应的错误提示。
 */
public final class OrderLoadErrorRunnable implements Runnable {
    public final int type;
    public final OrderResponseCallback owner;

    public OrderLoadErrorRunnable(OrderResponseCallback owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        OrderResponseCallback owner = this.owner;
        int type = this.type;
        switch (type) {
            case 0:
                owner.activity.showError("订单加载失败，请稍后重试");
                break;
            case 1:
                owner.activity.showError("订单加载失败，请稍后重试");
                break;
            default:
                owner.activity.showError("网络异常，请检查网络后重试");
                break;
        }
    }
}
