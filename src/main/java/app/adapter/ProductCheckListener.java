/*
 * Checkbox listener that writes the new checked state into its Product. When a wait-pay dispatcher
 * is present, it refreshes the wait-pay page's total price and select-all state so they reflect
 * the change.
 */
package app.adapter;

import android.widget.CompoundButton;

import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.WaitPayActivity;
import com.pelverex.ai.model.Product;

/**
 * 产品选择复选框监听器 — 记录产品选中状态，并刷新待支付页面的金额与全选状态。
 */
public final class ProductCheckListener implements CompoundButton.OnCheckedChangeListener {

    // ==================== 依赖字段 / Dependency Fields ====================
    public final ProductViewHolder holder;
    public final Product product;
    public final DeviceEventDispatcher waitPayCallback;

    // ==================== 构造注入 / Constructor Injection ====================
    public ProductCheckListener(ProductViewHolder holder, Product product, DeviceEventDispatcher waitPayCallback) {
        this.holder = holder;
        this.product = product;
        this.waitPayCallback = waitPayCallback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean checked) {
        product.setSelected(checked);
        // With no dispatcher, only the model flag changes and nothing on the page is refreshed.
        // With one, its owner is cast to WaitPayActivity and must be one.
        if (waitPayCallback != null) {
            // holder.b() runs before both page refreshes.
            holder.getBindingAdapterPosition();
            ((WaitPayActivity) waitPayCallback.owner).updateTotalPrice();
            ((WaitPayActivity) waitPayCallback.owner).updateSelectAllState();
        }
    }
}
