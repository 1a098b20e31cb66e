/*
 * Tests the shop tab, starting from the launcher. Each test clicks tab3, follows to the shop
 * screen and waits for its lists to fill before reading the texts its recycler views show.
 * openGlasses is the shared path into the first product's detail screen. The tests then check that
 * product's title, specs and reviews, or add two colours to the cart and count the cart's rows.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.WaitPayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShopTest extends JobTest {

    @Test
    public void shopTabShowsTheProductsAndBannersOfTheShop() throws Exception {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab3);
        AIShopActivity shop = follow(launcher, AIShopActivity.class);
        // The lists fill after the screen opens, so the test waits for exactly 3 products and 2
        // banners before reading anything.
        await(() -> shop.productList.size() == 3 && shop.bannerItems.size() == 2, 10000);
        // Texts from both recycler views are merged, so the check passes whichever list holds each
        // product.
        List<String> shown = new ArrayList<>(shownTexts((RecyclerView) shop.findViewById(R.id.top_recycler_view)));
        shown.addAll(shownTexts((RecyclerView) shop.findViewById(R.id.bottom_recycler_view)));
        assertTrue(shown.toString(), shown.contains("AI眼镜 标准版") && shown.contains("蓝牙耳机") && shown.contains("¥59.90"));
        // Opening the shop tab finishes the launcher.
        assertEquals(true, launcher.isFinishing());
    }

    /** The shop's first product, AI眼镜 标准版, opened from the shop tab, its specs loaded. */
    private ProductDetailActivity openGlasses(DeviceSelectActivity launcher) throws Exception {
        click(launcher, R.id.tab3);
        AIShopActivity shop = follow(launcher, AIShopActivity.class);
        await(() -> shop.productList.size() == 3, 10000);
        RecyclerView top = shop.findViewById(R.id.top_recycler_view);
        // The result is unused; the call comes before getChildAt(0), which needs a child view to
        // exist.
        shownTexts(top);
        top.getChildAt(0).performClick();
        ProductDetailActivity detail = follow(shop, ProductDetailActivity.class);
        TextView spec = detail.findViewById(R.id.product_spec);
        // Specs load after the detail screen opens. Waiting for the first spec name means
        // detail.product's specs are filled when this returns.
        await(() -> "颜色".contentEquals(spec.getText()), 10000);
        return detail;
    }

    @Test
    public void aProductOpensWithItsPriceSpecsAndReviews() throws Exception {
        ProductDetailActivity detail = openGlasses(launcher());
        assertEquals("AI眼镜 标准版", ((TextView) detail.findViewById(R.id.product_title)).getText().toString());
        assertEquals(2, detail.product.getSpecs().get(0).getValues().size());
        LinearLayout reviews = detail.findViewById(R.id.product_reviews_list);
        // A review child can exist before its content view does, so the wait requires
        // review_content too.
        await(() -> reviews.getChildCount() > 0 && reviews.getChildAt(0).findViewById(R.id.review_content) != null, 10000);
        assertEquals("翻译很准，戴着很轻", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_content)).getText().toString());
    }

    @Test
    public void eachColourOfAProductPutInTheCartStaysThere() throws Exception {
        ProductDetailActivity glasses = openGlasses(loggedInLauncher());
        for (String colour : new String[]{"黑色", "银色"}) {
            click(glasses, R.id.product_buy_button);
            Dialog buy = ShadowDialog.getLatestDialog();
            ShopOrderTest.clickText(buy.findViewById(R.id.dialog_spec_container), colour);
            buy.findViewById(R.id.dialog_close).performClick();
            // Lets the dialog close before the next click.
            idle();
            click(glasses, R.id.product_add_to_cart);
        }
        // In this app the product_favorite button is what leads to the cart (WaitPayActivity).
        click(glasses, R.id.product_favorite);
        WaitPayActivity cart = follow(glasses, WaitPayActivity.class);
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        // One row per colour: two rows with the same title show that the second colour did not
        // replace the first.
        assertEquals(2, shownTexts(rows).stream().filter(t -> t.equals("AI眼镜 标准版")).count());
    }
}
