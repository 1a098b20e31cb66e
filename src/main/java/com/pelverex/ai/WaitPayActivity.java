/*
 * Shows the cart as a selectable list with a running total of the selected items. onCreate copies
 * CartManager's items into products, and the ProductListAdapter holds that same list object. Any
 * change to products must therefore be followed by an adapter notify call. removeProduct edits the
 * cart store, hands its JSON on, edits the list and adapter, and then recomputes the total and the
 * select-all box.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.CartManager;

import java.util.ArrayList;

import app.adapter.ProductListAdapter;

public class WaitPayActivity extends AppCompatActivity {
    public CartManager cartStore;

    /**
     * This is the same object as adapter.items and holds Product instances, though it is declared
     * raw.
     */
    public ArrayList products;

    public ProductListAdapter adapter;
    public TextView totalPriceView;
    public TextView emptyView;
    public TextView checkoutButton;

    public CheckBox selectAllBox;
    public boolean selectAllPending;

    public static final int DEFAULT_CODE = 0;

    public RecyclerView recyclerView;

    /**
     * The index is a list position. Any index outside products, such as -1, does nothing and shows
     * no toast.
     */
    public static void removeProduct(WaitPayActivity waitPayActivity, int cart) {
        if (cart >= 0 && cart < waitPayActivity.products.size()) {
            // 获取要删除的商品对象
            Product product = (Product) waitPayActivity.products.get(cart);

            // 从购物车中删除商品并保存
            CartManager cartManager = waitPayActivity.cartStore;
            // The cart is edited by object, not index. The whole remaining item list is then
            // turned into JSON with Gson and passed to TextHelpers.k along with the preferences and the
            // cart_items key.
            cartManager.cartItems.remove(product);
            String json = cartManager.gson.toJson(cartManager.cartItems);
            androidx.recyclerview.widget.TextHelpers.k(cartManager.prefs, "cart_items", json);

            // 从列表和适配器中删除商品
            waitPayActivity.products.remove(cart);
            waitPayActivity.adapter.notifyItemRemoved(cart);

            // 更新总价和全选状态
            waitPayActivity.updateTotalPrice();
            waitPayActivity.updateSelectAllState();

            Toast.makeText(waitPayActivity, "商品已删除", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the box only when every product is selected. With no products the box keeps its
     * current state.
     */
    public final void updateSelectAllState() {
        if (selectAllBox == null || products.isEmpty()) {
            return;
        }
        
        // 检查是否所有商品都被选中
        boolean allSelected = true;
        for (Product product : (ArrayList<Product>) products) {
            if (!product.isSelected()) {
                allSelected = false;
                break;
            }
        }
        
        // 更新全选复选框状态
        selectAllBox.setOnCheckedChangeListener(null);
        selectAllBox.setChecked(allSelected);
        selectAllBox.setOnCheckedChangeListener(new WaitPayCheckedListener(this, 1));
    }

    /**
     * Sums price times quantity over the selected products. For example, selected items at 12.5 x
     * 2 and 3 x 1 show ¥28.00.
     */
    public final void updateTotalPrice() {
        double total = 0.0;
        for (Product product : (ArrayList<Product>) products) {
            if (product.isSelected()) {
                // 优先使用当前价格，为空时使用价格
                String priceStr = product.getCurrentPrice();
                if (priceStr == null || priceStr.isEmpty()) {
                    priceStr = product.getPrice();
                }
                
                // 解析价格
                double price = 0.0;
                // The literal two_k counts as 2000.0. Text that fails to parse counts as 0, so a
                // bad price lowers the total instead of stopping the sum.
                if ("two_k".equals(priceStr)) {
                    price = 2000.0;
                } else {
                    try {
                        price = Double.parseDouble(priceStr);
                    } catch (NumberFormatException e) {
                        price = 0.0;
                    }
                }
                total += price * product.getQuantity();
            }
        }
        // String.format uses the default locale, so the decimal separator can differ between
        // devices.
        totalPriceView.setText("¥" + String.format("%.2f", total));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_pay);
        cartStore = CartManager.getInstance(this);
        products = new ArrayList();

        // 返回按钮
        ImageView backView = findViewById(R.id.iv_back);
        if (backView != null) {
            backView.setOnClickListener(new WaitPayClickListener(this, 0));
        }

        totalPriceView = findViewById(R.id.total_price);
        emptyView = findViewById(R.id.tv_empty);
        checkoutButton = findViewById(R.id.btn_submit);
        selectAllBox = findViewById(R.id.checkbox_select_all);
        
        // 全选/取消全选
        if (selectAllBox != null) {
            selectAllBox.setOnCheckedChangeListener(new WaitPayCheckedListener(this, 0));
        }

        if (checkoutButton != null) {
            checkoutButton.setOnClickListener(new WaitPayClickListener(this, 1));
        }

        // address_container is not null-checked, so the layout must contain it.
        findViewById(R.id.address_container).setOnClickListener(new WaitPayClickListener(this, 2));

        // 初始化 RecyclerView
        recyclerView = findViewById(R.id.rv_cart);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ProductListAdapter productAdapter = new ProductListAdapter();
        productAdapter.products = products;
        productAdapter.host = new DeviceEventDispatcher(this, 0x15);
        adapter = productAdapter;
        recyclerView.setAdapter(productAdapter);

        // 从购物车加载商品
        ArrayList savedProducts = new ArrayList(cartStore.cartItems);
        products.clear();
        products.addAll(savedProducts);
        adapter.notifyDataSetChanged();
        updateTotalPrice();
        updateSelectAllState();

        if (products.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        SwipeDeleteCallback callback = new SwipeDeleteCallback(this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
}
