/*
 * Routes every click on the product detail screen through one listener whose action code, fixed at
 * construction, picks the behaviour: closing the screen or its dialogs, opening the address
 * picker, pending-payment or customer-service screens, adding the product to the cart, building
 * the buy dialog, or opening the image carousel dialog. The listener keeps no state of its own and
 * reads and writes the product, cart service, dialogs, HTTP client, quantity, remark and address
 * held on the ProductDetailActivity it was given. The buy and carousel branches create further
 * instances of this class with codes 1 to 4 and 6 for their own buttons, so those codes must stay
 * in step with the cases below.
 */
package com.pelverex.ai;

import android.view.Gravity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.TextHelpers;

import app.adapter.MultiTypeAdapter;

import com.bumptech.glide.Glide;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.model.SpecGroup;
import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.service.CartManager;
import com.pelverex.ai.util.AppConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import sytafen.retrofit2.MultiCallbackHolder;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class ProductDetailClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; codes 0 to 9 each have a case and any other value falls to
     * the default, which opens the carousel dialog.
     */
    public final int action;
    public final ProductDetailActivity activity;

    public ProductDetailClickListener(ProductDetailActivity productDetailActivity, int i) {
        this.action = i;
        this.activity = productDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = ProductDetailActivity.INITIAL_STATE;
        ProductDetailActivity productDetailActivity = this.activity;
        // Set to true only in case 8 when the cart already holds the same product with the same
        // SKU; other branches never read it.
        boolean z = false;
        switch (this.action) {
            case 0:
                productDetailActivity.finish();
                return;
            case 1:
                // Codes 1 and 2 are only attached to the two close buttons of the carousel dialog
                // built in the default branch, so carouselDialog has been assigned whenever they
                // fire.
                productDetailActivity.carouselDialog.dismiss();
                return;
            case 2:
                productDetailActivity.carouselDialog.dismiss();
                return;
            case 3:
                // Code 3 is only attached to the close icon of the buy dialog built in case 9, so
                // buyDialog is set when it fires.
                productDetailActivity.buyDialog.dismiss();
                return;
            case 4:
                productDetailActivity.getClass();
                Intent intent = new Intent(productDetailActivity, (Class<?>) AddressActivity.class);
                intent.putExtra("selection_mode", true);
                // Code 4 is bound to the address row of the buy dialog; the picked address comes
                // back to the activity under request code 200, with selection_mode set to true for
                // AddressActivity to read.
                productDetailActivity.startActivityForResult(intent, 200);
                return;
            case 5:
                productDetailActivity.getClass();
                productDetailActivity.startActivity(new Intent(productDetailActivity, (Class<?>) WaitPayActivity.class));
                return;
            case 6:
                productDetailActivity.getClass();
                // Code 6 is bound to the QR layout in the buy dialog and only shows a toast; no
                // payment request is made.
                Toast.makeText(productDetailActivity, "微信支付暂未接入", Toast.LENGTH_SHORT).show();
                return;
            case 7:
                productDetailActivity.getClass();
                Intent intent2 = new Intent(productDetailActivity, (Class<?>) CustomerServiceActivity.class);
                // Product extras are added only when a product is loaded; with none, the customer
                // service screen still opens, just without the name, id and price extras.
                Product product = productDetailActivity.product;
                if (product != null) {
                    intent2.putExtra("product_name", product.getName());
                    intent2.putExtra("product_id", productDetailActivity.product.getId());
                    intent2.putExtra("product_price", productDetailActivity.product.getPrice());
                }
                productDetailActivity.startActivity(intent2);
                return;
            case 8:
                Product product2 = productDetailActivity.product;
                if (product2 != null) {
                        // A product with specs can't be added until every spec group has a choice;
                        // products without specs skip this check entirely.
                        if (product2.hasSpecs() && !productDetailActivity.product.isSpecSelectionComplete()) {
                            Toast.makeText(productDetailActivity, "请先选择完整规格", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CartManager cartManager = productDetailActivity.cartService;
                        Product product3 = productDetailActivity.product;
                        // Linear scan for an entry with the same id and an equal selected SKU
                        // code, where two null codes count as equal. Example: the cart holds id 7
                        // with SKU A and the current product is id 7 with SKU B, so no match is
                        // found and a second entry is added; with SKU A again, z becomes true and
                        // nothing is added.
                        Iterator it = cartManager.cartItems.iterator();
                        while (it.hasNext()) {
                            Product product4 = (Product) it.next();
                            boolean sameId = product4.getId().equals(product3.getId());
                            String selectedSkuCode = product4.getSelectedSkuCode();
                            String selectedSkuCode2 = product3.getSelectedSkuCode();
                            boolean sameSku = (selectedSkuCode == null && selectedSkuCode2 == null)
                                    || (selectedSkuCode != null && selectedSkuCode.equals(selectedSkuCode2));
                            if (sameId && sameSku) {
                                // The same product with the same specification is already in the cart
                                z = true;
                                break;
                            }
                        }
                        if (!z) {
                            // Only a new item is added; the whole list is then serialised with
                            // Gson and handed to TextHelpers.k with the prefs and the key cart_items, so
                            // an already present item skips both steps.
                            cartManager.cartItems.add(cartManager.gson.fromJson(cartManager.gson.toJson(product3), Product.class));
                            String json = cartManager.gson.toJson(cartManager.cartItems);
                            TextHelpers.k(cartManager.prefs, "cart_items", json);
                        }
                        // The cart view is refreshed and the success toast shown whether or not an
                        // item was added.
                        productDetailActivity.updateCartBadge();
                        // When a spec description is selected it is put in brackets after the
                        // toast text, otherwise the plain text is shown.
                        Toast.makeText(productDetailActivity, productDetailActivity.product.getSelectedSpecDesc() != null ? "已添加到购物车（" + productDetailActivity.product.getSelectedSpecDesc() + "）" : "已添加到购物车", Toast.LENGTH_SHORT).show();
                        return;
                }
                return;
            case 9:
                final ProductDetailActivity productDetailActivity2 = this.activity;
                // Code 9 opens the buy dialog and does nothing until a product is loaded.
                if (productDetailActivity2.product == null) {
                    return;
                }
                Log.d("ProductDetail", "【支付】打开购买弹窗 | 商品=" + productDetailActivity2.product.getName() + " | 价格=" + productDetailActivity2.product.getCurrentPrice());
                // Each opening resets quantity to 1, clears specConfirmed and the remark, and
                // deselects every spec value together with the SKU code and spec description, so
                // the dialog never starts from the choices of an earlier opening.
                productDetailActivity2.quantity = 1;
                productDetailActivity2.specConfirmed = false;
                productDetailActivity2.buyerNote = "";
                if (productDetailActivity2.product.hasSpecs()) {
                    Iterator it2 = productDetailActivity2.product.getSpecs().iterator();
                    while (it2.hasNext()) {
                        Iterator it3 = ((SpecGroup) it2.next()).getValues().iterator();
                        while (it3.hasNext()) {
                            ((SpecGroup.SpecValue) it3.next()).setSelected(false);
                        }
                    }
                    productDetailActivity2.product.setSelectedSkuCode(null);
                    productDetailActivity2.product.setSelectedSpecDesc(null);
                }
                // The client is built only once and kept on the activity for later openings, with
                // 10 s connect, 15 s read and 10 s write timeouts.
                if (productDetailActivity2.httpClient == null) {
                    productDetailActivity2.httpClient = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).build();
                }
                // A new dialog replaces buyDialog on every opening; its dismiss is handled by
                // DialogDismissListener with code 5.
                productDetailActivity2.buyDialog = new Dialog(productDetailActivity2, android.R.style.Theme_Translucent_NoTitleBar);
                // The buy dialog is also the address dialog that the pay steps lock and unlock.
                productDetailActivity2.addressDialog = productDetailActivity2.buyDialog;
                View inflate = LayoutInflater.from(productDetailActivity2).inflate(R.layout.dialog_buy_product, (ViewGroup) null);
                productDetailActivity2.buyDialog.setContentView(inflate);
                productDetailActivity2.buyDialog.setCancelable(true);
                // The back key can close the dialog, but a touch outside it can't.
                productDetailActivity2.buyDialog.setCanceledOnTouchOutside(false);
                productDetailActivity2.buyDialog.setOnDismissListener(new DialogDismissListener(productDetailActivity2, 5));
                Window window = productDetailActivity2.buyDialog.getWindow();
                if (window != null) {
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and gravity 80 is
                    // Gravity.BOTTOM, so the dialog sits at the bottom of the screen at full
                    // width.
                    window.setLayout(-1, -2);
                    window.setGravity(Gravity.BOTTOM);
                }
                ImageView imageView = (ImageView) inflate.findViewById(R.id.dialog_product_image);
                TextView textView4 = (TextView) inflate.findViewById(R.id.dialog_product_name);
                TextView textView5 = (TextView) inflate.findViewById(R.id.dialog_product_price);
                TextView textView6 = (TextView) inflate.findViewById(R.id.dialog_quantity);
                TextView textView7 = (TextView) inflate.findViewById(R.id.dialog_total_price);
                TextView textView8 = (TextView) inflate.findViewById(R.id.dialog_address);
                ImageView imageView2 = (ImageView) inflate.findViewById(R.id.dialog_close);
                final EditText editText2 = (EditText) inflate.findViewById(R.id.dialog_remark);
                // The image is loaded with Glide only when the URL is non-null and non-empty;
                // otherwise the layout's own image stays.
                if (productDetailActivity2.product.getImageUrl() != null && !productDetailActivity2.product.getImageUrl().isEmpty()) {
                    Glide.with(productDetailActivity2).load(productDetailActivity2.product.getImageUrl()).into(imageView);
                }
                textView4.setText(productDetailActivity2.product.getName());
                textView5.setText("¥" + productDetailActivity2.product.getCurrentPrice());
                imageView2.setOnClickListener(new ProductDetailClickListener(productDetailActivity2, 3));
                try {
                    Double.parseDouble(productDetailActivity2.product.getCurrentPrice());
                } catch (Exception unused) {
                }
                // Quantity starts at 1, so the total shown is the unit price string itself; the
                // minus and plus buttons get QuantityClickListener codes 1 and 0 with the quantity
                // and total views to update.
                textView6.setText("1");
                textView7.setText("合计：¥" + productDetailActivity2.product.getCurrentPrice());

                inflate.findViewById(R.id.dialog_quantity_minus).setOnClickListener(new QuantityClickListener(productDetailActivity2, textView6, textView7, 1));
                inflate.findViewById(R.id.dialog_quantity_plus).setOnClickListener(new QuantityClickListener(productDetailActivity2, textView6, textView7, 0));
                inflate.findViewById(R.id.dialog_select_address).setOnClickListener(new ProductDetailClickListener(productDetailActivity2, 4));
                // With no address chosen earlier, the first stored address from AddressManager is
                // taken; when none are stored, address stays null and the address view keeps its
                // layout text.
                if (productDetailActivity2.address == null) {
                    AddressManager addressManager = AddressManager.getInstance(productDetailActivity2);
                    addressManager.getClass();
                    ArrayList arrayList = new ArrayList(addressManager.items);
                    if (!arrayList.isEmpty()) {
                        productDetailActivity2.address = (Address) arrayList.get(0);
                    }
                }
                Address address2 = productDetailActivity2.address;
                if (address2 != null) {
                    String name = address2.getContactName() != null ? productDetailActivity2.address.getContactName() : "";
                    String phoneNumber = productDetailActivity2.address.getPhoneNumber() != null ? productDetailActivity2.address.getPhoneNumber() : "";
                    String address3 = productDetailActivity2.address.getAddress() != null ? productDetailActivity2.address.getAddress() : "";
                    String detailAddress = productDetailActivity2.address.getDetailAddress() != null ? productDetailActivity2.address.getDetailAddress() : "";
                    StringBuilder sb = new StringBuilder();
                    // The name and phone line is added only when at least one of them is
                    // non-empty; the address and detail address follow with no separator and the
                    // result is trimmed. Example: empty name and phone, address X and detail Y
                    // give XY.
                    if (!name.isEmpty() || !phoneNumber.isEmpty()) {
                        TextHelpers.r(sb, name, " ", phoneNumber, "\n");
                    }
                    sb.append(address3);
                    sb.append(detailAddress);
                    textView8.setText(sb.toString().trim());
                }
                TextView textView9 = (TextView) inflate.findViewById(R.id.dialog_wechat_qr_url);
                final TextView textView10 = (TextView) inflate.findViewById(R.id.dialog_zhifubao_qr_url);
                final LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.dialog_qr_zhifubao);
                // The Alipay-tab view gets an ActionClickListener4 with code 9 and the WeChat QR
                // URL view.
                inflate.findViewById(R.id.dialog_qr_tab_zhifubao).setOnClickListener(new ActionClickListener4(productDetailActivity2, 9, textView9));
                if (linearLayout != null) {
                    linearLayout.setOnClickListener(new ProductDetailClickListener(productDetailActivity2, 6));
                }
                String str = AppConstants.weChatUrl;
                // The GET runs asynchronously and its result goes to MultiCallbackHolder with the activity, false,
                // the QR layout and 25, so the dialog is shown before the response arrives.
                productDetailActivity2.httpClient.newCall(new Request.Builder().url("https://www.service.example/jy/go/we.aspx?ituid=116&itjid=11645").get().build()).enqueue(new MultiCallbackHolder(productDetailActivity2, false, linearLayout, 25));
                final LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(R.id.dialog_spec_container);
                // The spec container is filled through renderSpecs only for products with specs.
                if (productDetailActivity2.product.hasSpecs()) {
                    productDetailActivity2.renderSpecsOnDark(linearLayout2);
                }
                final TextView textView11 = (TextView) inflate.findViewById(R.id.dialog_confirm_buy);
                // The confirm button is handled by ActionClickListener3, which gets the remark
                // input, the button itself and the total view.
                textView11.setOnClickListener(new ActionClickListener3(productDetailActivity2, editText2, textView11, textView7));
                productDetailActivity2.buyDialog.show();
                return;


            default:
                // Any other code opens the image carousel; a tap while it is already showing is
                // ignored.
                Dialog dialog6 = productDetailActivity.carouselDialog;
                if (dialog6 != null && dialog6.isShowing()) {
                    return;
                }
                Dialog dialog7 = new Dialog(productDetailActivity, R.style.CaroselDialogTheme);
                productDetailActivity.carouselDialog = dialog7;
                dialog7.setContentView(R.layout.dialog_product_carousel);
                Window window2 = productDetailActivity.carouselDialog.getWindow();
                if (window2 != null) {
                    window2.setGravity(Gravity.BOTTOM);
                    // Bottom gravity with -1 for width and height makes the dialog window fill the
                    // screen.
                    window2.setLayout(-1, -1);
                }
                View findViewById = productDetailActivity.carouselDialog.findViewById(R.id.dialog_close_top);
                if (findViewById != null) {
                    findViewById.setOnClickListener(new ProductDetailClickListener(productDetailActivity, 1));
                }
                ImageView imageView3 = (ImageView) productDetailActivity.carouselDialog.findViewById(R.id.dialog_close);
                if (imageView3 != null) {
                    imageView3.setOnClickListener(new ProductDetailClickListener(productDetailActivity, 2));
                }
                RecyclerView recyclerView = (RecyclerView) productDetailActivity.carouselDialog.findViewById(R.id.dialog_carousel_recycler);
                View findViewById2 = productDetailActivity.carouselDialog.findViewById(R.id.tv_empty_carousel);
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(productDetailActivity, RecyclerView.VERTICAL, false));
                    ArrayList carouselItems = productDetailActivity.carouselItems;
                    // A MultiTypeAdapter built with 2 gets the activity's carouselItems list and a
                    // ProductDetailRef listener; visibility 8 is GONE and 0 is VISIBLE, so the
                    // empty-view text replaces the list when there are no items.
                    MultiTypeAdapter carouselAdapter = new MultiTypeAdapter(2);
                    carouselAdapter.items = carouselItems;
                    carouselAdapter.owner = new ProductDetailRef(productDetailActivity);
                    recyclerView.setAdapter(carouselAdapter);
                    if (carouselItems.isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.GONE);
                        }
                    }
                }
                productDetailActivity.carouselDialog.show();
                Window window3 = productDetailActivity.carouselDialog.getWindow();
                // The background container is sized after show(); its height becomes 75% of the
                // screen height, truncated, so 2400 px gives 1800 px.
                if (window3 != null && (findViewById = productDetailActivity.carouselDialog.findViewById(R.id.dialog_layout_bg_container)) != null) {
                    int i2 = productDetailActivity.getResources().getDisplayMetrics().heightPixels;
                    ViewGroup.LayoutParams layoutParams = findViewById.getLayoutParams();
                    layoutParams.height = (int) (i2 * 0.75d);
                    findViewById.requestLayout();
                }
                return;
        }
    }
}
