/*
 * Binds a list of Product rows, each with name, spec, price, image, a select checkbox, quantity
 * controls and a delete icon. Taps are forwarded to ProductCheckListener,
 * ProductCountClickListener and ActionClickListener, all sharing the host, which is passed on even
 * when null. The selectable flag only controls whether the delete icon is shown.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.R;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.ActionClickListener;

import java.util.ArrayList;

public final class ProductListAdapter extends RecyclerView.Adapter {

    /**
     * Every element is cast to Product while binding; a null list shows no rows.
     */
    public ArrayList products;
    public DeviceEventDispatcher host;
    public boolean selectable;

    @Override
    public int getItemCount() {
        final ArrayList products = this.products;
        return (products != null) ? products.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
        final ProductViewHolder productViewHolder = (ProductViewHolder) holder;
        // Rows bind from the live products list, so quantity edits made by the listeners change
        // these same Product objects.
        final Product product = (Product) products.get(n);
        final boolean selectable = this.selectable;

        productViewHolder.nameView.setText(product.getName());
        String selectedSpecDesc = product.getSelectedSpecDesc();
        // An empty or missing spec shows a fixed placeholder text.
        productViewHolder.detailView.setText((selectedSpecDesc == null || selectedSpecDesc.isEmpty()) ? "商品信息" : selectedSpecDesc);

        // The current price is preferred; the base price is used when it is null or empty.
        String s = product.getCurrentPrice();
        if (s == null || s.isEmpty()) {
            s = product.getPrice();
        }

        // The exact value "two_k" is shown as a fixed 2000 amount; any other value is shown after
        // the currency sign as is, including "null" when both prices are missing.
        if ("two_k".equals(s)) {
            productViewHolder.priceView.setText("\uffe52000");
        }
        else {
            productViewHolder.priceView.setText("\uffe5" + s);
        }

        String imageUrl = product.getImageUrl();
        // Glide loads the URL cropped to fill, using the placeholder image both while loading and
        // on failure; without a URL the placeholder is set directly.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(productViewHolder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.icon_product_placeholder))
                    .error(R.drawable.icon_product_placeholder))
                    .centerCrop())
                    .into(productViewHolder.imageView);
        }
        else {
            Glide.with(productViewHolder.itemView.getContext()).clear(productViewHolder.imageView);
            productViewHolder.imageView.setImageResource(R.drawable.icon_product_placeholder);
        }

        // The old listener is removed before setChecked, so binding a recycled row does not report
        // a change for the product it showed before.
        productViewHolder.checkBox.setOnCheckedChangeListener(null);
        productViewHolder.checkBox.setChecked(product.isSelected());
        productViewHolder.checkBox.setOnCheckedChangeListener(new ProductCheckListener(productViewHolder, product, host));

        // A quantity of 0 or less is treated as 1, and the 1 is written back to the product.
        int i = product.getQuantity();
        if (i <= 0) {
            i = 1;
            product.setQuantity(1);
        }

        productViewHolder.countView.setText(String.valueOf(i));
        productViewHolder.countLabel.setText("x" + i);
        // Rows start collapsed, with the "x" label shown and the control bar hidden.
        productViewHolder.countLabel.setVisibility(View.VISIBLE);
        productViewHolder.controlBar.setVisibility(View.GONE);
        productViewHolder.countLabel.setOnClickListener(new com.google.android.material.datepicker.ListRowClickListener(productViewHolder, 4));

        // Minus uses mode 0 and plus mode 1; the minus state is set from the normalized quantity
        // before any tap.
        ProductCountClickListener onClickListener = new ProductCountClickListener(productViewHolder, product, host, 0);
        ProductViewHolder.updateMinusState(productViewHolder.minusButton, i);
        productViewHolder.minusButton.setOnClickListener(onClickListener);

        onClickListener = new ProductCountClickListener(productViewHolder, product, host, 1);
        productViewHolder.plusButton.setOnClickListener(onClickListener);

        // The delete icon is shown (0) only when the adapter is selectable, and hidden (8)
        // otherwise.
        byte visible = 8;
        if (selectable) {
            visible = 0;
        }

        productViewHolder.deleteIcon.setVisibility(visible);
        productViewHolder.deleteIcon.setOnClickListener(new ActionClickListener(productViewHolder, 5, host));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        // Every row view is looked up once here and cached on the holder; the layout must contain
        // all these ids.
        final View inflate = com.baidu.mapapi.map.f_2.d(viewGroup, R.layout.item_product, viewGroup, false);
        final ProductViewHolder productViewHolder = new ProductViewHolder(inflate);

        productViewHolder.nameView = (TextView) inflate.findViewById(R.id.tv_product_name);
        productViewHolder.detailView = (TextView) inflate.findViewById(R.id.tv_product_spec);
        productViewHolder.priceView = (TextView) inflate.findViewById(R.id.tv_product_price);
        productViewHolder.imageView = (ImageView) inflate.findViewById(R.id.iv_product_image);
        productViewHolder.checkBox = (CheckBox) inflate.findViewById(R.id.cb_product_select);
        productViewHolder.countView = (TextView) inflate.findViewById(R.id.tv_product_count);
        productViewHolder.minusButton = (TextView) inflate.findViewById(R.id.btn_product_minus);
        productViewHolder.plusButton = (TextView) inflate.findViewById(R.id.btn_product_plus);
        productViewHolder.countLabel = (TextView) inflate.findViewById(R.id.tv_product_count_label);
        productViewHolder.controlBar = (LinearLayout) inflate.findViewById(R.id.ll_product_controls_bar);
        productViewHolder.deleteIcon = (ImageView) inflate.findViewById(R.id.iv_product_delete_icon);
        return productViewHolder;
    }
}
