/*
 * Quantity stepper for ProductDetailActivity. Kind 0 increments and any other kind decrements the
 * activity's quantity, then writes the new count and the line total into the two views passed in.
 * The price (the chosen SKU's, else the product's) is parsed again on every click.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;

public final class QuantityClickListener implements View.OnClickListener {
    public final int kind;
    public final ProductDetailActivity activity;
    public final TextView quantityView;
    public final TextView totalView;

    public QuantityClickListener(ProductDetailActivity activity, TextView quantityView, TextView totalView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.quantityView = quantityView;
        this.totalView = totalView;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ProductDetailActivity productDetailActivity = activity;
                String priceString = productDetailActivity.product.getCurrentPrice();
                double price = 0.0;
                // A null or unparsable price leaves price at 0.0, so the total shows 0.00 while
                // the quantity still changes.
                try {
                    price = Double.parseDouble(priceString);
                } catch (Exception e) {
                }

                // The cap is the product's max quantity, or its stock when that is zero or
                // negative. For example, max 0 and stock 5 allow up to 5.
                int stockCount = productDetailActivity.product.getAvailableNum();
                if (stockCount <= 0) {
                    stockCount = productDetailActivity.product.getNum();
                }

                // At the cap the click does nothing and both views stay unchanged.
                if (productDetailActivity.quantity < stockCount) {
                    productDetailActivity.quantity++;
                    String quantityText = String.valueOf(productDetailActivity.quantity);
                    quantityView.setText(quantityText);

                    // The total is price times quantity to two decimals. For example, price 19.9
                    // at quantity 3 shows 59.70.
                    String totalText = "合计：¥" + String.format("%.2f", price * productDetailActivity.quantity);
                    totalView.setText(totalText);
                }
                break;
            }
            default: {
                ProductDetailActivity productDetailActivity = activity;
                String priceString = productDetailActivity.product.getCurrentPrice();
                double price = 0.0;
                try {
                    price = Double.parseDouble(priceString);
                } catch (Exception e) {
                }

                // The quantity never goes below 1; a click at 1 is ignored.
                if (productDetailActivity.quantity > 1) {
                    productDetailActivity.quantity--;
                    String quantityText = String.valueOf(productDetailActivity.quantity);
                    quantityView.setText(quantityText);

                    String totalText = "合计：¥" + String.format("%.2f", price * productDetailActivity.quantity);
                    totalView.setText(totalText);
                }
                break;
            }
        }
    }
}
