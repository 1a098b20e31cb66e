/*
 * Drives the shop's buy, order-list and after-sale flows under Robolectric against StandInServer's
 * shop data. Under server.lock, the tests read and edit that data directly to set states that no
 * screen produces, such as a paid or shipped order. buyNow is the shared entry: it saves an
 * address, goes through the shop, the product page, the buy sheet and the address picker, then
 * waits for the server to hold one more order and a payment for it. orders() copies the list but
 * not its JsonObjects. A test therefore holds the server's own order object: its edits reach the
 * server, and it can await fields the app changes. Order-list rows are found by the texts they
 * show, through orderRow, rowShows and shownTextsOf.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.AddressActivity;
import com.pelverex.ai.AfterSaleActivity;
import com.pelverex.ai.CheckoutActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.ExpressTrackActivity;
import com.pelverex.ai.OrderDetailActivity;
import com.pelverex.ai.RefundApplyActivity;
import com.pelverex.ai.RefundDetailActivity;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.WaitPayActivity;
import com.pelverex.ai.WaitPayOrderActivity;
import com.pelverex.ai.WaitReviewActivity;
import com.pelverex.ai.WaitShipActivity;
import com.pelverex.ai.WriteReviewActivity;

import java.io.File;
import java.nio.file.Files;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Orders from the shop's product page and the Mine tab's order lists, on the stand-in server. */
public class ShopOrderTest extends JobTest {

    /** The user's address on the stand-in, as an earlier visit to the address screen saved it. */
    static void savedAddress() {
        // StandInServer.start() gives the server whose shop data the app talks to; every access
        // below holds its lock.
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            // Returns at once if the user already has an address, so repeated calls never add a
            // second one.
            if (!server.shop.addresses.getOrDefault(USER_PHONE, new java.util.ArrayList<>()).isEmpty()) return;
            JsonObject a = new JsonObject();
            a.addProperty("keyid", "A900");
            a.addProperty("username", "王五");
            a.addProperty("phone", "13911112222");
            a.addProperty("province", "北京市");
            a.addProperty("city", "北京市");
            a.addProperty("district", "朝阳区");
            a.addProperty("street", "建外街道");
            a.addProperty("address", "朝阳区光华路2号(建外街道)");
            // The list is copied into an ArrayList because List.of is immutable and the server's
            // list must stay open to changes.
            server.shop.addresses.put(USER_PHONE, new java.util.ArrayList<>(List.of(a)));
        }
    }

    static List<JsonObject> orders() {
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            // The copy is taken under the lock so callers can read it after release; the order
            // objects in it are the server's own.
            return new java.util.ArrayList<>(server.shop.orders.getOrDefault(USER_PHONE, new java.util.ArrayList<>()));
        }
    }

    /** Hands the result that the started activity set back to the activity that started it. */
    static void returnResult(Activity from, Activity started) {
        Intent request = started.getIntent();
        // The result goes back with the very intent that started the activity, plus the result
        // code and data it set.
        shadowOf(from).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Opens a product of the shop from the launcher. */
    ProductDetailActivity product(DeviceSelectActivity launcher, String name) throws InterruptedException {
        // The tab with id tab3 opens the shop; the wait for three products ensures both lists have
        // been filled.
        click(launcher, R.id.tab3);
        AIShopActivity shop = follow(launcher, AIShopActivity.class);
        await(() -> shop.productList.size() == 3, 10000);
        // Both lists are searched for a row showing exactly the name. The result of shownTexts is
        // not used here.
        for (int id : new int[]{R.id.top_recycler_view, R.id.bottom_recycler_view}) {
            RecyclerView list = shop.findViewById(id);
            shownTexts(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (rowShows(list.getChildAt(i), name)) {
                    list.getChildAt(i).performClick();
                    idle();
                    return follow(shop, ProductDetailActivity.class);
                }
            }
        }
        // Reached only when neither list has a row with that name.
        throw new AssertionError("no product " + name);
    }

    static void clickText(View view, String text) {
        // Every TextView whose text equals the given one is clicked, including duplicates, and the
        // search goes through the whole tree.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            idle();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static boolean rowShows(android.view.View view, String text) {
        // Matches the whole text only. "订单号123" does not match "123"; orderRow adds a substring
        // check for that case.
        if (view instanceof android.widget.TextView) return text.contentEquals(((android.widget.TextView) view).getText());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (rowShows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Buys one of a product with "buy now" on its page, at the saved address; the new order. */
    JsonObject buyNow(DeviceSelectActivity launcher, String name, String... spec) throws Exception {
        // One piece, so the sheet's plus button is never pressed.
        return buyNow(launcher, 1, name, spec);
    }

    /** The total that the buy sheet showed at the last {@link #buyNow}. */
    String sheetTotal;

    /** Buys count of a product (the sheet's + after its spec values), as above. */
    JsonObject buyNow(DeviceSelectActivity launcher, int count, String name, String... spec) throws Exception {
        savedAddress();
        // The count before the buy is what lets the wait below spot the new order.
        int before = orders().size();
        ProductDetailActivity detail = product(launcher, name);
        // The product's info must be loaded before the buy button opens a sheet with its specs.
        await(() -> detail.product.getInfo() != null && !detail.product.getInfo().isEmpty(), 10000);
        click(detail, R.id.product_buy_button);
        Dialog buy = ShadowDialog.getLatestDialog();
        for (String value : spec) clickText(buy.findViewById(R.id.dialog_spec_container), value);
        // A count of 2 presses plus once, from the sheet's starting quantity of one.
        for (int i = 1; i < count; i++) buy.findViewById(R.id.dialog_quantity_plus).performClick();
        // The total is read after the specs and quantity are set, so it reflects both.
        sheetTotal = ((TextView) buy.findViewById(R.id.dialog_total_price)).getText().toString();
        buy.findViewById(R.id.dialog_select_address).performClick();
        idle();
        AddressActivity pick = follow(detail, AddressActivity.class);
        RecyclerView rows = pick.findViewById(R.id.address_list);
        await(() -> shownTexts(rows).contains("王五"), 10000);
        // The first row is the saved address; the wait above ensures it is listed.
        rows.getChildAt(0).performClick();
        idle();
        // The buy is only confirmed after the picker's result has been handed back to the product
        // page.
        returnResult(detail, pick);
        buy.findViewById(R.id.dialog_confirm_buy).performClick();
        idle();
        // The failure message carries the latest toast and the page's address, showing why the
        // payment did not start.
        assertTrue("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " address " + detail.address, detail.paying);
        // Both the new order and a payment under the id of orders() index 0 must appear. That
        // entry is then returned as the new order.
        await(() -> orders().size() == before + 1 && StandInServer.start().shop.payments.containsKey(orders().get(0).get("id").getAsString()), 15000);
        return orders().get(0);
    }

    /** Plays the pay provider's notice and the merchant's shipping of the order. */
    static void paidAndShipped(JsonObject order) {
        synchronized (StandInServer.start().lock) {
            // Marks the payment paid and writes the shipping fields straight into the server's
            // order object, all under the lock.
            StandInServer.start().shop.payments.get(order.get("id").getAsString()).addProperty("paid", true);
            order.addProperty("order_status", "9");
            order.addProperty("express_corp", "顺丰速运");
            order.addProperty("express_no", "SF" + order.get("id").getAsString());
            order.addProperty("ship_time", "2026-12-16 09:00:00");
        }
    }

    <T extends Activity> T mineList(int row, Class<T> type) {
        // A fresh launcher is launched each time, so each list screen is opened anew and loads
        // current data.
        return fromMine(launch(DeviceSelectActivity.class), row, type);
    }

    /** The row of the order list that shows the order's number, once loaded. */
    static View orderRow(RecyclerView list, String orderId) throws InterruptedException {
        // The wait uses all shown texts joined. The row is then picked by exact text, or by
        // substring of its own joined texts when the id is part of a longer line.
        await(() -> shownTexts(list).toString().contains(orderId), 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowShows(list.getChildAt(i), orderId) || shownTextsOf(list.getChildAt(i)).contains(orderId)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + orderId);
    }

    /** The texts of the views shown in a row (those hidden, or inside a hidden container, left out). */
    private static String shownTextsOf(View row) {
        // A null row gives an empty string, so an await can keep polling orderRowOrNull before the
        // row exists.
        return row == null ? "" : String.join("|", seen(row));
    }

    @Test
    public void buyNowWithAlipayLeavesTheNewOrderUnpaidInTheWaitPayList() throws Exception {
        JsonObject order = buyNow(loggedInLauncher(), "蓝牙耳机");
        assertEquals("1", order.get("order_status").getAsString());
        assertEquals("99.00", order.get("total_amt").getAsString());
        assertEquals("王五", order.get("username").getAsString());
        // After buy now, the payment record exists but is not paid, since nothing plays the
        // provider's notice.
        assertEquals(false, StandInServer.start().shop.payments.get(order.get("id").getAsString()).get("paid").getAsBoolean());

        WaitPayOrderActivity waitPay = mineList(R.id.mine_item_wait_pay, WaitPayOrderActivity.class);
        RecyclerView list = waitPay.findViewById(R.id.recycler_view);
        View row = orderRow(list, order.get("id").getAsString());
        assertTrue(shownTextsOf(row), shownTextsOf(row).contains("蓝牙耳机") && shownTextsOf(row).contains("订单总额：¥99.00"));
        assertButtons(row, "去付款|取消订单", "售后详情", "查看物流", "确认收货", "申请退款");
    }

    /** Asserts that a row shows the buttons given ("|" between them) and none of the others. */
    static void assertButtons(View row, String shown, String... hidden) {
        String texts = shownTextsOf(row);
        // Each shown button's caption must appear in the row's texts; the order of the captions
        // does not matter.
        for (String button : shown.split("\\|")) assertTrue(button + " not in " + texts, texts.contains(button));
        for (String button : hidden) assertTrue(button + " in " + texts, !texts.contains(button));
    }

    @Test
    public void buyingTwoOfASkuShowsOrdersAndAsksToPayOneTotal() throws Exception {
        JsonObject order = buyNow(loggedInLauncher(), 2, "AI眼镜 标准版", "银色");
        // Two at the sheet's total means a unit price of 319.90: 2 × 319.90 = 639.80.
        assertEquals("合计：¥639.80", sheetTotal);
        assertEquals("639.80", order.get("total_amt").getAsString());
        // amt holds the number without the trailing zero, while total_amt and the payment amount
        // keep two decimals.
        assertEquals("639.8", order.get("amt").getAsString());
        assertEquals("639.80", StandInServer.start().shop.payments.get(order.get("id").getAsString()).get("amount").getAsString());
    }

    @Test
    public void aShippedOrderIsTrackedAndConfirmedReceivedFromTheWaitShipList() throws Exception {
        JsonObject order = buyNow(loggedInLauncher(), "酒精测试仪");
        paidAndShipped(order);
        String id = order.get("id").getAsString();
        WaitShipActivity waitShip = mineList(R.id.mine_item_wait_ship, WaitShipActivity.class);
        RecyclerView list = waitShip.findViewById(R.id.recycler_view);
        assertTrue(shownTextsOf(orderRow(list, id)).contains("已发货"));
        assertButtons(orderRow(list, id), "查看物流|申请退款|确认收货", "去付款", "取消订单", "售后详情");

        // On this row the button with id remindButton opens the tracking screen, and the one with
        // id cancelButton opens the confirmation.
        orderRow(list, id).findViewById(R.id.remindButton).performClick();
        idle();
        ExpressTrackActivity track = follow(waitShip, ExpressTrackActivity.class);
        LinearLayout traces = track.findViewById(R.id.expressTraceContainer);
        // The track screen lists one trace entry for this order.
        await(() -> traces.getChildCount() == 1, 10000);
        assertEquals("运输中", ((TextView) track.findViewById(R.id.expressTraceStatus)).getText().toString());
        assertTrue(shownTextsOf(traces).contains("快件已由顺丰速运揽收"));

        orderRow(list, id).findViewById(R.id.cancelButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // Confirming changes the server's order object, which the test watches directly; the row
        // then leaves the list.
        await(() -> "3".equals(order.get("order_status").getAsString()), 10000);
        await(() -> !shownTexts(list).toString().contains(id), 10000);
    }

    @Test
    public void aReceivedOrderIsReviewedWithAPhotoFromTheWaitReviewList() throws Exception {
        JsonObject order = buyNow(loggedInLauncher(), "AI眼镜 标准版", "银色");
        paidAndShipped(order);
        synchronized (StandInServer.start().lock) {
            // This status makes the wait-review list show the order, as the lookup below checks.
            order.addProperty("order_status", "3");
        }
        String id = order.get("id").getAsString();
        WaitReviewActivity waitReview = mineList(R.id.mine_item_wait_review, WaitReviewActivity.class);
        RecyclerView list = waitReview.findViewById(R.id.recycler_view);
        // Rows on this list are found by the product name, not by the order id.
        View row = orderRow(list, "AI眼镜 标准版");
        assertEquals("AI眼镜 标准版", ((TextView) row.findViewById(R.id.productName)).getText().toString());
        row.findViewById(R.id.writeReviewButton).performClick();
        idle();
        WriteReviewActivity write = follow(waitReview, WriteReviewActivity.class);
        click(write, R.id.star4);
        ((EditText) write.findViewById(R.id.reviewInput)).setText("画面清楚，翻译也快");
        RecyclerView images = write.findViewById(R.id.imageList);
        shownTexts(images);
        // The last item of the image list holds the add control; it opens a dialog whose bottom
        // layout starts a picker for a result.
        images.getChildAt(images.getChildCount() - 1).findViewById(R.id.review_bottom).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.activity_music_bottom_layout).performClick();
        idle();
        Intent chooser = shadowOf(write).getNextStartedActivityForResult().intent;
        File photo = new File(write.getCacheDir(), "photo.jpg");
        // A few bytes are written as the picked photo's content.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Delivers the file as the picker's RESULT_OK data, so the review carries a picture.
        shadowOf(write).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        click(write, R.id.submitButton);
        await(write::isFinishing, 15000);

        JsonObject say;
        synchronized (StandInServer.start().lock) {
            // The newest review is the last entry of the product's review array.
            JsonArray reviews = StandInServer.start().shop.products.get("1001").getAsJsonArray("say");
            say = reviews.get(reviews.size() - 1).getAsJsonObject();
        }
        assertEquals("画面清楚，翻译也快", say.get("BuyerSay").getAsString());
        // Tapping the fourth star is stored as score "4".
        assertEquals("4", say.get("Mscore").getAsString());
        assertTrue(say.get("BuyerImg").getAsString().endsWith(".jpg"));
        WaitReviewActivity after = mineList(R.id.mine_item_wait_review, WaitReviewActivity.class);
        RecyclerView afterList = after.findViewById(R.id.recycler_view);
        // An empty list alone can't tell loaded from not yet loaded; loadedOnce marks the first
        // load done.
        await(() -> after.loadedOnce, 10000);
        assertTrue(!shownTexts(afterList).contains("AI眼镜 标准版"));
    }

    @Test
    public void anUnpaidOrderIsPaidAgainFromTheWaitPayListAndStaysUnpaid() throws Exception {
        JsonObject order = buyNow(loggedInLauncher(), "蓝牙耳机");
        String id = order.get("id").getAsString();
        synchronized (StandInServer.start().lock) {
            // With the payment removed, paying again from the list must create a new record; the
            // test checks its provider afterwards.
            StandInServer.start().shop.payments.remove(id);
        }
        WaitPayOrderActivity waitPay = mineList(R.id.mine_item_wait_pay, WaitPayOrderActivity.class);
        RecyclerView list = waitPay.findViewById(R.id.recycler_view);
        // The row's button with id contactButton starts the payment again; the failure toast marks
        // the end of that attempt.
        orderRow(list, id).findViewById(R.id.contactButton).performClick();
        await(() -> "支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        synchronized (StandInServer.start().lock) {
            assertEquals("alipay", StandInServer.start().shop.payments.get(id).get("provider").getAsString());
            assertEquals("1", order.get("order_status").getAsString());
        }
    }

    @Test
    public void anUnpaidOrderIsShownInDetailAndCancelled() throws Exception {
        JsonObject order = buyNow(loggedInLauncher(), "酒精测试仪");
        String id = order.get("id").getAsString();
        WaitPayOrderActivity waitPay = mineList(R.id.mine_item_wait_pay, WaitPayOrderActivity.class);
        RecyclerView list = waitPay.findViewById(R.id.recycler_view);
        orderRow(list, id).performClick();
        idle();
        OrderDetailActivity detail = follow(waitPay, OrderDetailActivity.class);
        // On this screen the view with id product_price shows the order id, and the one with id
        // product_name shows the status.
        TextView shownId = detail.findViewById(R.id.product_price);
        await(() -> id.contentEquals(shownId.getText()), 10000);
        assertEquals("待付款", ((TextView) detail.findViewById(R.id.product_name)).getText().toString());
        TextView address = detail.findViewById(R.id.pay_time_tv);
        await(() -> address.getText().length() > 0, 10000);
        assertEquals("北京市北京市朝阳区建外街道光华路2号", address.getText().toString());
        // The button with id contact_online_btn carries the cancel caption, and the one with id
        // customer_support_btn the pay caption.
        assertEquals("取消订单|去付款", ((TextView) detail.findViewById(R.id.contact_online_btn)).getText() + "|" + ((TextView) detail.findViewById(R.id.customer_support_btn)).getText());
        click(detail, R.id.contact_online_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // The server's order object takes status "0" after the cancel, and the order is then gone
        // from the wait-pay list.
        await(() -> "0".equals(order.get("order_status").getAsString()), 10000);
        WaitPayOrderActivity after = mineList(R.id.mine_item_wait_pay, WaitPayOrderActivity.class);
        await(() -> after.loadedOnce, 10000);
        assertTrue(!shownTexts((RecyclerView) after.findViewById(R.id.recycler_view)).toString().contains(id));
    }

    /** A paid order waiting to ship, for which a refund is applied with the app's refund form. */
    JsonObject refundApplied(int... type) throws Exception {
        // The order is set to status "4", which puts it in the wait-ship list with a refund
        // button.
        JsonObject order = buyNow(loggedInLauncher(), "蓝牙耳机");
        synchronized (StandInServer.start().lock) {
            order.addProperty("order_status", "4");
        }
        String id = order.get("id").getAsString();
        WaitShipActivity waitShip = mineList(R.id.mine_item_wait_ship, WaitShipActivity.class);
        RecyclerView list = waitShip.findViewById(R.id.recycler_view);
        orderRow(list, id).findViewById(R.id.refundButton).performClick();
        idle();
        RefundApplyActivity apply = follow(waitShip, RefundApplyActivity.class);
        // Submitting before a reason is chosen only shows a toast.
        click(apply, R.id.refund_submit_btn);
        assertEquals("请选择退款原因", ShadowToast.getTextOfLatestToast());
        click(apply, R.id.reason_2);
        // Optional extra ids, such as the return-type option, are clicked after the reason.
        for (int t : type) click(apply, t);
        click(apply, R.id.refund_submit_btn);
        await(apply::isFinishing, 10000);
        assertEquals("退款申请已提交", ShadowToast.getTextOfLatestToast());
        return order;
    }

    @Test
    public void aRefundIsAppliedForFromTheWaitShipList() throws Exception {
        JsonObject order = refundApplied();
        synchronized (StandInServer.start().lock) {
            // The reason chosen at reason_2 is stored as its text, and the refund amount equals
            // the order total.
            assertEquals("1", order.get("refund_status").getAsString());
            assertEquals("商品质量问题", order.get("refund_reason").getAsString());
            assertEquals("99.00", order.get("refund_amount").getAsString());
        }
        WaitShipActivity after = mineList(R.id.mine_item_wait_ship, WaitShipActivity.class);
        RecyclerView afterList = after.findViewById(R.id.recycler_view);
        // orderRowOrNull does not wait itself, so the await polls it until the row shows refund
        // progress.
        await(() -> shownTextsOf(orderRowOrNull(afterList, order.get("id").getAsString())).contains("退款进度"), 10000);
    }

    @Test
    public void aRefundsProgressIsShownAndTheRefundCancelled() throws Exception {
        JsonObject order = refundApplied();
        String id = order.get("id").getAsString();
        WaitShipActivity waitShip = mineList(R.id.mine_item_wait_ship, WaitShipActivity.class);
        RecyclerView list = waitShip.findViewById(R.id.recycler_view);
        await(() -> shownTextsOf(orderRowOrNull(list, id)).contains("退款进度"), 10000);
        // Once a refund exists, the same refund button opens the refund detail, not the form.
        orderRowOrNull(list, id).findViewById(R.id.refundButton).performClick();
        idle();
        RefundDetailActivity detail = follow(waitShip, RefundDetailActivity.class);
        TextView title = detail.findViewById(R.id.tv_refund_title);
        await(() -> "待审核".contentEquals(title.getText()), 10000);
        assertEquals("¥99.00", ((TextView) detail.findViewById(R.id.tv_refund_price)).getText().toString());
        assertTrue(shownTextsOf(detail.findViewById(R.id.refund_progress_container)).contains("商家审核"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_refund_bottom).getVisibility());
        click(detail, R.id.tv_refund_bottom);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // Cancelling the refund finishes the detail screen and sets the server's refund status
        // back to "0".
        await(detail::isFinishing, 10000);
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        synchronized (StandInServer.start().lock) {
            assertEquals("0", order.get("refund_status").getAsString());
        }
    }

    @Test
    public void theCartTakesProductsLosesOneAndChecksOutWithWeChatPayThenAlipay() throws Exception {
        savedAddress();
        DeviceSelectActivity launcher = loggedInLauncher();
        ProductDetailActivity earphones = product(launcher, "蓝牙耳机");
        await(() -> "蓝牙耳机".contentEquals(((TextView) earphones.findViewById(R.id.product_title)).getText()), 10000);
        // Each product is added from its own page; the second page is reached through a fresh
        // launcher.
        click(earphones, R.id.product_add_to_cart);
        assertEquals("已添加到购物车", ShadowToast.getTextOfLatestToast());
        ProductDetailActivity meter = product(launch(DeviceSelectActivity.class), "酒精测试仪");
        click(meter, R.id.product_add_to_cart);
        click(meter, R.id.product_favorite);
        // The button with id product_favorite opens the cart screen.
        WaitPayActivity cart = follow(meter, WaitPayActivity.class);
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        // Exactly one row each for the two added titles.
        assertEquals(2, shownTexts(rows).stream().filter(t -> t.equals("蓝牙耳机") || t.equals("酒精测试仪")).count());

        // The earphones row's delete icon is tapped between two presses of btn_submit; afterwards
        // only the meter remains.
        click(cart, R.id.btn_submit);
        shownTexts(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rowShows(rows.getChildAt(i), "蓝牙耳机")) rows.getChildAt(i).findViewById(R.id.iv_product_delete_icon).performClick();
        }
        idle();
        click(cart, R.id.btn_submit);
        assertTrue(!shownTexts(rows).contains("蓝牙耳机") && shownTexts(rows).contains("酒精测试仪"));
        click(cart, R.id.address_container);
        // Checking out with nothing ticked only shows a toast.
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) rows.getChildAt(0).findViewById(R.id.cb_product_select)).setChecked(true);
        // With the one remaining row ticked, the total is the meter's single price.
        assertEquals("¥59.90", ((TextView) cart.findViewById(R.id.total_price)).getText().toString());
        click(cart, R.id.address_container);
        CheckoutActivity checkout = follow(cart, CheckoutActivity.class);
        click(checkout, R.id.address_arrow);
        AddressActivity pick = follow(checkout, AddressActivity.class);
        RecyclerView addresses = pick.findViewById(R.id.address_list);
        await(() -> shownTexts(addresses).contains("王五"), 10000);
        addresses.getChildAt(0).performClick();
        idle();
        returnResult(checkout, pick);
        assertEquals("王五", ((TextView) checkout.findViewById(R.id.tv_contact_name)).getText().toString());

        int before = orders().size();
        // The control with id checkoutBackImage becomes visible only after the address is applied;
        // pressing it starts the WeChat Pay path.
        await(() -> checkout.findViewById(R.id.checkoutBackImage).getVisibility() == View.VISIBLE, 10000);
        click(checkout, R.id.checkoutBackImage);
        // WeChat is not installed, yet the order and a wechatpay payment record are already on the
        // server when the toast shows.
        await(() -> "未安装微信，请使用支付宝支付".equals(ShadowToast.getTextOfLatestToast()), 15000);
        JsonObject wechat = orders().get(0);
        assertEquals(before + 1, orders().size());
        assertEquals("59.90", wechat.get("total_amt").getAsString());
        assertEquals("59.9", wechat.get("amt").getAsString());
        assertEquals("wechatpay", StandInServer.start().shop.payments.get(wechat.get("id").getAsString()).get("provider").getAsString());

        // The submit button then tries Alipay, which creates a new order at index 0 with an alipay
        // payment, and that order stays at status "1".
        click(checkout, R.id.submit_button);
        await(() -> "支付失败：支付服务不可用，请重试".equals(ShadowToast.getTextOfLatestToast()), 15000);
        JsonObject alipay = orders().get(0);
        assertEquals("alipay", StandInServer.start().shop.payments.get(alipay.get("id").getAsString()).get("provider").getAsString());
        assertEquals("1", alipay.get("order_status").getAsString());
    }

    @Test
    public void theAfterSaleListShowsARefundedOrderAndOpensItsRefund() throws Exception {
        JsonObject order = refundApplied();
        String id = order.get("id").getAsString();
        AfterSaleActivity afterSale = mineList(R.id.mine_item_after_sale, AfterSaleActivity.class);
        RecyclerView list = afterSale.findViewById(R.id.order_list);
        View row = orderRow(list, id);
        assertTrue(shownTextsOf(row), shownTextsOf(row).contains("待审核"));
        assertButtons(row, "售后详情", "去付款", "取消订单", "确认收货", "查看物流", "退款进度");
        // The row's button with id extraButton opens the refund detail.
        row.findViewById(R.id.extraButton).performClick();
        idle();
        RefundDetailActivity detail = follow(afterSale, RefundDetailActivity.class);
        await(() -> "待审核".contentEquals(((TextView) detail.findViewById(R.id.tv_refund_title)).getText()), 10000);
    }

    @Test
    public void aReturnParcelsWaybillIsSubmittedOnceTheExpressServiceKnowsIt() throws Exception {
        // The return-type option makes the refund type "退货退款". Setting the refund status to "2"
        // makes the detail show the awaiting-return title and the return address.
        JsonObject order = refundApplied(R.id.refund_type_return);
        synchronized (StandInServer.start().lock) {
            assertEquals("退货退款", order.get("refund_type").getAsString());
            order.addProperty("refund_status", "2");
        }
        String id = order.get("id").getAsString();
        AfterSaleActivity afterSale = mineList(R.id.mine_item_after_sale, AfterSaleActivity.class);
        orderRow((RecyclerView) afterSale.findViewById(R.id.order_list), id).findViewById(R.id.extraButton).performClick();
        idle();
        RefundDetailActivity detail = follow(afterSale, RefundDetailActivity.class);
        await(() -> "待寄回".contentEquals(((TextView) detail.findViewById(R.id.tv_refund_title)).getText()), 10000);
        await(() -> "示例市示例区售后路1号".contentEquals(((TextView) detail.findViewById(R.id.tv_return_address)).getText()), 10000);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_refund_shipped).getVisibility());
        ((EditText) detail.findViewById(R.id.et_tracking_number)).setText("YT9001");
        click(detail, R.id.btn_submit_tracking);
        // Until the server's parcels map knows the waybill number, the submit is refused with a
        // toast and the screen stays open.
        await(() -> "未查到该快递单号的物流信息".equals(ShadowToast.getTextOfLatestToast()), 10000);

        JsonObject parcel = new JsonObject();
        parcel.addProperty("expressCompany", "圆通速递");
        parcel.addProperty("expressCode", "YTO");
        parcel.addProperty("expressNo", "YT9001");
        parcel.addProperty("status", 2);
        synchronized (StandInServer.start().lock) {
            // With the parcel known, the submit succeeds: the refund status becomes "5" and the
            // parcel's number and company are copied onto the order.
            StandInServer.start().shop.parcels.put("YT9001", parcel);
        }
        click(detail, R.id.btn_submit_tracking);
        await(detail::isFinishing, 10000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        await(() -> "5".equals(order.get("refund_status").getAsString()), 10000);
        assertEquals("YT9001", order.get("return_express_no").getAsString());
        assertEquals("圆通速递", order.get("return_express_name").getAsString());
    }

    /**
     * Returns the first row whose joined texts contain the id, or null when none does; it never
     * waits.
     */
    static View orderRowOrNull(RecyclerView list, String id) {
        shownTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTextsOf(list.getChildAt(i)).contains(id)) return list.getChildAt(i);
        }
        return null;
    }
}
