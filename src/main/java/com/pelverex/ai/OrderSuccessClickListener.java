/*
 * Click handler for the buttons of OrderSuccessActivity, selected by the action code. Every branch
 * starts the next screen and then finishes the success screen, so back never returns to it.
 * Actions 0 and 1 both go back to AIShopActivity, and any other action opens WaitShipActivity.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

public final class OrderSuccessClickListener implements View.OnClickListener {

    public final int action;

    public final OrderSuccessActivity activity;

    public OrderSuccessClickListener(OrderSuccessActivity orderSuccessActivity, int i) {
        this.action = i;
        this.activity = orderSuccessActivity;
    }

    @Override
    public final void onClick(View view) {
        OrderSuccessActivity orderSuccessActivity = this.activity;
        switch (this.action) {
            case 0:
                int noValue = OrderSuccessActivity.NO_VALUE;
                Intent intent = new Intent(orderSuccessActivity, AIShopActivity.class);
                // 603979776 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP. An
                // AIShopActivity already in the task is reused and the screens above it are
                // cleared, instead of a new copy being stacked.
                intent.setFlags(603979776);
                orderSuccessActivity.startActivity(intent);
                orderSuccessActivity.finish();
                break;
            case 1:
                int shopNoValue = OrderSuccessActivity.NO_VALUE;
                Intent shopIntent = new Intent(orderSuccessActivity, AIShopActivity.class);
                shopIntent.setFlags(603979776);
                orderSuccessActivity.startActivity(shopIntent);
                orderSuccessActivity.finish();
                break;
            default:
                int waitShipNoValue = OrderSuccessActivity.NO_VALUE;
                // No flags are set here, so WaitShipActivity is simply pushed on top of the stack.
                orderSuccessActivity.startActivity(new Intent(orderSuccessActivity, WaitShipActivity.class));
                orderSuccessActivity.finish();
                break;
        }
    }
}
