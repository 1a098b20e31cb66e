/*
 * Handles the minus and plus controls of a product row. Mode 0 decrements the product's quantity
 * and any other mode increments it. Either way, the count text, the "x" label and the minus button
 * state are updated. When a host is present, holder.b() is called and the host's owner, cast to
 * WaitPayActivity, recomputes the total price.
 */
package app.adapter;

import android.view.View;

import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.WaitPayActivity;
import com.pelverex.ai.model.Product;

public final class ProductCountClickListener implements View.OnClickListener {
    public final int mode;
    public final ProductViewHolder holder;
    public final Product product;
    public final DeviceEventDispatcher host;

    public ProductCountClickListener(ProductViewHolder holder, Product p, DeviceEventDispatcher host, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.product = p;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        DeviceEventDispatcher adapter = host;
        Product product = this.product;
        ProductViewHolder holder = this.holder;

        if (mode == 0) {
            int current = product.getQuantity();
            // Quantity never goes below 1 through this path: a tap at 1 does nothing, and
            // updateMinusState has already disabled the button at that value.
            if (current > 1) {
                current--;
                product.setQuantity(current);
                holder.countView.setText(String.valueOf(current));
                holder.countLabel.setText("x" + current);
                ProductViewHolder.updateMinusState(holder.minusButton, current);
                if (adapter != null) {
                    holder.getBindingAdapterPosition();
                    int baseValue = WaitPayActivity.DEFAULT_CODE;
                    ((WaitPayActivity) adapter.owner).updateTotalPrice();
                }
            }
        } else {
            int current = product.getQuantity();
            // Increment has no upper bound; the minus button becomes enabled again as soon as the
            // quantity exceeds 1.
            current++;
            product.setQuantity(current);
            holder.countView.setText(String.valueOf(current));
            holder.countLabel.setText("x" + current);
            ProductViewHolder.updateMinusState(holder.minusButton, current);
            if (adapter != null) {
                holder.getBindingAdapterPosition();
                int baseValue = WaitPayActivity.DEFAULT_CODE;
                ((WaitPayActivity) adapter.owner).updateTotalPrice();
            }
        }
    }
}
