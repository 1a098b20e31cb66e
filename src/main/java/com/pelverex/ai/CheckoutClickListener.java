/*
 * Dispatches checkout screen clicks to the activity by action code: closing the screen, opening
 * the address list in selection mode for a result, submitting the order, or submitting after
 * setting wxPayStarted.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

public final class CheckoutClickListener implements View.OnClickListener {

    public final int action;
    public final CheckoutActivity activity;

    public CheckoutClickListener(CheckoutActivity checkoutActivity, int action) {
        this.action = action;
        activity = checkoutActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (action){
            case 0:
                int flagNone = CheckoutActivity.DEFAULT_INDEX;
                activity.finish();
                break;
            case 1:
                int flagNone_1 = CheckoutActivity.DEFAULT_INDEX;
                activity.getClass();
                Intent intent = new Intent(activity, AddressActivity.class);
                intent.putExtra("selection_mode", true);
                // Request code 101 tags the result when AddressActivity returns, and
                // selection_mode true is passed to it as an extra.
                activity.startActivityForResult(intent, 101);
                break;
            case 2:
                int flagNone_2 = CheckoutActivity.DEFAULT_INDEX;
                activity.submitOrder();
                break;
            default:
                // Unlike action 2, this path requires a selected address. It sets wxPayStarted
                // before calling submitOrder, so the flag is already true while the order is being
                // submitted.
                if (activity.selectedAddress == null) {
                    Toast.makeText(activity, "请选择收货地址", Toast.LENGTH_SHORT).show();
                } else {
                    activity.wxPayStarted = true;
                    activity.submitOrder();
                }
                break;
        }

    }
}
