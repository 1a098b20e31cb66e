/*
 * Shows one of four fixed error texts on the customer-service activity, chosen by the code that
 * CustomerServiceHandler posts. 0 is a bad response code, 1 an empty agent list, 2 a parse
 * failure, and any other value, 3 in practice, a network failure.
 */
package com.pelverex.ai;

public final class CustomerServiceErrorRunnable implements Runnable {
    public final int type;

    public final CustomerServiceHandler owner;

    public CustomerServiceErrorRunnable(CustomerServiceHandler customerServiceHandler, int i) {
        this.type = i;
        this.owner = customerServiceHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                QuickCustomerServiceActivity.showError(this.owner.activity, "获取客服列表失败");
                break;
            case 1:
                QuickCustomerServiceActivity.showError(this.owner.activity, "暂无客服在线");
                break;
            case 2:
                QuickCustomerServiceActivity.showError(this.owner.activity, "数据解析失败，请重试");
                break;
            default:
                QuickCustomerServiceActivity.showError(this.owner.activity, "网络连接失败，请稍后重试");
                break;
        }
    }
}
