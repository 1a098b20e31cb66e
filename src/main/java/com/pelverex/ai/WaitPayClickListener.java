/*
 * Handles the pending-payment screen's buttons. Action 0 closes the screen, 1 switches the list in
 * and out of manage mode, and any other value checks out the selected products. Checkout sums the
 * selected prices, leaves the selection in cartStore.pendingCheckout, and opens CheckoutActivity
 * with the total and the App session id.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.App;

import java.util.ArrayList;
import java.util.Iterator;

public final class WaitPayClickListener implements View.OnClickListener {

    public final int action;

    public final WaitPayActivity activity;

    public WaitPayClickListener(WaitPayActivity waitPayActivity, int action) {
        this.action = action;
        this.activity = waitPayActivity;
    }

    @Override
    public final void onClick(View view) {
        WaitPayActivity waitPayActivity = this.activity;
        switch (this.action) {
            case 0:
                waitPayActivity.finish();
                break;
            case 1:
                // selectAllPending acts as the manage-mode flag: it is flipped, the button label
                // follows it, and the adapter's selectable flag is copied from it before refresh.
                boolean managing = !waitPayActivity.selectAllPending;
                waitPayActivity.selectAllPending = managing;
                if (managing) {
                    waitPayActivity.checkoutButton.setText("退出管理");
                } else {
                    waitPayActivity.checkoutButton.setText("管理");
                }
                waitPayActivity.adapter.selectable = waitPayActivity.selectAllPending;
                waitPayActivity.adapter.notifyDataSetChanged();
                break;
            default:
                ArrayList<Product> selected = new ArrayList<>();
                for (Product product : (ArrayList<Product>) waitPayActivity.products) {
                    if (product.isSelected()) {
                        selected.add(product);
                    }
                }
                // The empty-selection prompt is checked before login, so a logged-out user with
                // nothing selected sees the selection prompt.
                if (selected.isEmpty()) {
                    Toast.makeText(waitPayActivity, "请选择商品", Toast.LENGTH_SHORT).show();
                } else {
                    String itsid = App.getInstance().getItsid();
                    if (itsid != null && !itsid.isEmpty()) {
                        double totalAmt = 0.0d;
                        Iterator it = selected.iterator();
                        while (it.hasNext()) {
                            Product item = (Product) it.next();
                            // Each item uses currentPrice, or price when that is null or empty.
                            // two_k counts as 2000, and text that fails to parse counts as 0.
                            // Example: 2 × 19.9 plus 1 × two_k gives 39.8 + 2000 = 2039.8.
                            String currentPrice = item.getCurrentPrice();
                            if (currentPrice == null || currentPrice.isEmpty()) {
                                currentPrice = item.getPrice();
                            }
                            double price = 0.0d;
                            if ("two_k".equals(currentPrice)) {
                                price = 2000.0d;
                            } else {
                                try {
                                    price = Double.parseDouble(currentPrice);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            totalAmt += price * ((double) item.getQuantity());
                        }
                        // The selected products travel through cartStore in a new list; only the
                        // total and itsid go in the intent.
                        waitPayActivity.cartStore.pendingItems = new ArrayList<>(selected);
                        Intent intent = new Intent(waitPayActivity, (Class<?>) CheckoutActivity.class);
                        intent.putExtra("extra_total_amt", totalAmt);
                        intent.putExtra("extra_itsid", itsid);
                        waitPayActivity.startActivity(intent);
                    } else {
                        Toast.makeText(waitPayActivity, "请先登录", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
