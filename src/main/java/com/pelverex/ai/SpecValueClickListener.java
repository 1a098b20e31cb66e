/*
 * Selects one spec value within its group on the product detail screen and updates the matching
 * SKU, price and spec summary. Mode 0 serves the SKU selection dialog and updates its price, total
 * and image. Any other mode serves the main page and updates its price text. Both set the selected
 * flags first and only then read the selected SKU and display price from productInfo.
 */
package com.pelverex.ai;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelverex.ai.model.SkuModel;
import com.pelverex.ai.model.SpecGroup;

public final class SpecValueClickListener implements View.OnClickListener {
    public final int mode;
    public final ProductDetailActivity activity;
    public final SpecGroup group;
    public final SpecGroup.SpecValue value;
    public final LinearLayout layout;

    public SpecValueClickListener(ProductDetailActivity a, SpecGroup g, SpecGroup.SpecValue v, LinearLayout ll, int i) {
        this.mode = i;
        this.activity = a;
        this.group = g;
        this.value = v;
        this.layout = ll;
    }

    @Override
    public final void onClick(View v) {
        LinearLayout ll = this.layout;
        SpecGroup.SpecValue selectedValue = this.value;
        SpecGroup group = this.group;
        ProductDetailActivity a = this.activity;
        switch (this.mode) {
            case 0:
                int i = ProductDetailActivity.INITIAL_STATE;
                a.getClass();
                // 单选：取消同组其他选中
                for (SpecGroup.SpecValue vv : group.getValues()) {
                    // Compares by reference, so exactly the clicked value object is selected and
                    // every other value in the group is cleared, even one with equal content.
                    vv.setSelected(vv == selectedValue);
                }
                a.renderSpecsOnDark(ll);
                // The dialog's price, total, image and SKU details change only while the dialog is
                // showing; otherwise only the spec views are refreshed.
                if (a.buyDialog != null && a.buyDialog.isShowing()) {
                    SkuModel selectedSku = a.product.getMatchingSku();
                    // 更新弹窗价格
                    String priceStr = a.product.getCurrentPrice();
                    TextView dialogPrice = a.buyDialog.findViewById(R.id.dialog_product_price);
                    if (dialogPrice != null)
                        dialogPrice.setText("¥" + priceStr);
                    // 同步更新合计金额
                    TextView dialogTotal = a.buyDialog.findViewById(R.id.dialog_total_price);
                    if (dialogTotal != null) {
                        // A price that fails to parse counts as 0. Example: "19.90" with buyCount
                        // 3 shows "合计：¥59.70".
                        double price = 0;
                        try {
                            price = Double.parseDouble(priceStr);
                        } catch (Exception e) {
                        }
                        dialogTotal.setText("合计：¥" + String.format("%.2f", price * a.quantity));
                    }
                    // 更新弹窗SKU图片
                    if (selectedSku != null && selectedSku.getPicture() != null
                            && !selectedSku.getPicture().isEmpty() && !selectedSku.getPicture().contains("[#")) {
                        ImageView dialogSkuImg = a.buyDialog.findViewById(R.id.dialog_product_image);
                        if (dialogSkuImg != null)
                            Glide.with(a).load(selectedSku.getPicture()).into(dialogSkuImg);
                    }
                    // The SKU code and spec text are written back only when a SKU matched; with no
                    // match the previous values stay.
                    if (selectedSku != null) {
                        a.product.setSelectedSkuCode(selectedSku.getSkuCode());
                        StringBuilder sb = new StringBuilder();
                        // Joins the value names in order with "、"; for example, "Red" and "XL"
                        // become "Red、XL".
                        for (SkuModel.SkuSpec spec : selectedSku.getSpecs()) {
                            if (sb.length() > 0) sb.append("、");
                            sb.append(spec.getValueName());
                        }
                        a.product.setSelectedSpecDesc(sb.toString());
                    }
                }
                break;
            default:
                int i1 = ProductDetailActivity.INITIAL_STATE;
                a.getClass();
                // 单选：取消同组其他选中
                for (SpecGroup.SpecValue v2 : group.getValues()) {
                    v2.setSelected(v2 == selectedValue);
                }
                // On the main page path the same single selection is followed by refreshing the
                // page's spec views, price text and SKU details, with no visibility condition.
                a.renderSpecsOnLight(ll);
                SkuModel sku = a.product.getMatchingSku();
                // 更新价格
                String price = a.product.getCurrentPrice();
                a.priceView.setText(resetPayState.StringUtil.concat("¥", price));
                // 更新SKU信息
                if (sku != null) {
                    a.product.setSelectedSkuCode(sku.getSkuCode());
                    StringBuilder sb = new StringBuilder();
                    for (SkuModel.SkuSpec spec : sku.getSpecs()) {
                        if (sb.length() > 0) sb.append("、");
                        sb.append(spec.getValueName());
                    }
                    a.product.setSelectedSpecDesc(sb.toString());
                    Log.d("ProductDetail", "匹配SKU: " + sku.getSkuCode() + " 价格=" + sku.getPrice() + " 库存=" + sku.getInventory());
                }
                break;
        }
    }
}
