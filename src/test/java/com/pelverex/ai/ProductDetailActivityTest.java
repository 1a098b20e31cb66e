/*
 * Checks the product page through the buy dialog of a real ProductDetailActivity and through its
 * static reply parsers. buyDialog puts a Product in the "extra_product" extra, sets the page up,
 * runs ProductDetailClickListener.onClick and takes the dialog Robolectric last saw; text reads a
 * TextView in that dialog by id. The parser cases feed raw reply strings to parseReviews and
 * extractJsonString.
 */
package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.model.Review;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The product page: the buy dialog's quantity stepper and the parsing of the server's review and text replies. */
@RunWith(AppRunner.class)
public class ProductDetailActivityTest {

    /** Opens the product page and its buy dialog, as the page's own buy action does. */
    private static Dialog buyDialog(String price, int stock) {
        Product product = new Product();
        product.setName("AI眼镜");
        product.setPrice(price);
        product.setNum(stock);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("extra_product", product);
        // setup() drives the page through create, start and resume, so its views exist before the
        // listener opens the dialog.
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The click passes a null view, and the dialog still opens, so the listener does not read
        // the clicked view.
        new ProductDetailClickListener(page, 9).onClick(null);
        // The assert stops the test here if no dialog was shown, instead of failing later on a
        // null lookup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void plusAndMinusChangeTheQuantityAndTheTotal() {
        // Price 19.9 with a stock of 5, so two plus clicks stay inside the limit.
        Dialog dialog = buyDialog("19.9", 5);
        assertEquals("1", text(dialog, R.id.dialog_quantity));
        dialog.findViewById(R.id.dialog_quantity_plus).performClick();
        dialog.findViewById(R.id.dialog_quantity_plus).performClick();
        assertEquals("3", text(dialog, R.id.dialog_quantity));
        // 3 × 19.9 = 59.7, shown with two decimals as 59.70.
        assertEquals("合计：¥59.70", text(dialog, R.id.dialog_total_price));
        dialog.findViewById(R.id.dialog_quantity_minus).performClick();
        assertEquals("2", text(dialog, R.id.dialog_quantity));
        // One minus brings the count to 2, and 2 × 19.9 = 39.80.
        assertEquals("合计：¥39.80", text(dialog, R.id.dialog_total_price));
    }

    @Test
    public void theQuantityStaysBetweenOneAndTheStock() {
        Dialog dialog = buyDialog("10", 2);
        // Minus at 1 leaves the count at 1, so the quantity never drops to zero.
        dialog.findViewById(R.id.dialog_quantity_minus).performClick();
        assertEquals("1", text(dialog, R.id.dialog_quantity));
        dialog.findViewById(R.id.dialog_quantity_plus).performClick();
        dialog.findViewById(R.id.dialog_quantity_plus).performClick();
        // With a stock of 2, the second plus would make 3 and is ignored.
        assertEquals("2", text(dialog, R.id.dialog_quantity));
        // 2 × 10 = 20, still written with two decimals even though the price had none.
        assertEquals("合计：¥20.00", text(dialog, R.id.dialog_total_price));
    }

    @Test
    public void reviewsComeFromTheSayArrayWithDefaultsForMissingFields() {
        // The name value and the trailing "more" array also hold brackets, and the first review's
        // text holds brackets and escaped quotes, so the parser has to find the real bounds of the
        // "say" array and of each string.
        String reply = "{\"code\":\"1\",\"result\":{\"name\":\"x[1]\",\"say\":["
                + "{\"UserName\":\"小明\",\"Mscore\":\"4\",\"BuyerSay\":\"好用 [推荐] \\\"赞\\\"\",\"Sdate\":\"2024-01-02\",\"UserImg\":\"u.png\"},"
                + "{\"UserName\":\"小红\",\"Mscore\":\"x\",\"BuyerImg\":\"b.png\"}],\"more\":[9]}}";
        ArrayList<Review> reviews = ProductDetailActivity.parseReviews(reply);
        assertEquals(2, reviews.size());
        assertEquals(4, reviews.get(0).getRating());
        // Inner brackets stay as text and the escaped quotes come back as plain quotes.
        assertEquals("好用 [推荐] \"赞\"", reviews.get(0).getContent());
        assertEquals("2024-01-02", reviews.get(0).getTime());
        // The second entry has no UserImg, so its avatar comes from BuyerImg.
        assertEquals("u.png", reviews.get(0).getAvatarUrl());
        // The second entry also lacks BuyerSay and Sdate, yet it is still one of the two reviews.
        assertEquals("an unreadable score counts as 5", 5, reviews.get(1).getRating());
        assertEquals("b.png", reviews.get(1).getAvatarUrl());
    }

    @Test
    public void aReplyWithoutReviewsOrWithABrokenArrayGivesNone() {
        // A result object without a "say" array gives an empty list, not null.
        assertEquals(0, ProductDetailActivity.parseReviews("{\"result\":{}}").size());
        // The array is never closed, so even its complete first object is not returned.
        assertEquals(0, ProductDetailActivity.parseReviews("{\"say\":[{\"UserName\":\"a\"}").size());
        // Array items that are not objects give no reviews.
        assertEquals(0, ProductDetailActivity.parseReviews("{\"say\":[1,2]}").size());
    }

    @Test
    public void extractedStringsResolveTheirEscapes() {
        // The \", \/, \\ and \n escapes are each resolved to their single character, and reading
        // stops at the value's closing quote, before "x".
        assertEquals("a\"b/c\\d\ne", ProductDetailActivity.extractJsonString(
                "{\"info\":\"a\\\"b\\/c\\\\d\\ne\",\"x\":\"y\"}", "info"));
        assertEquals("ab", ProductDetailActivity.extractJsonString("{\"info\":\"a\\u4e2db\"}", "info"));
        // A key that is absent gives an empty string, not null.
        assertEquals("", ProductDetailActivity.extractJsonString("{\"other\":\"v\"}", "info"));
    }
}
