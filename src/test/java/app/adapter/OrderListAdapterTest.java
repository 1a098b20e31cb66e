/*
 * Each test binds one order, parsed from JSON by Order.fromJson, into OrderListAdapter through the
 * list the adapter was built on. It then reads back the card's status text and colour, its click
 * listeners, the visibility of its action buttons and its product rows. Setting the adapter's
 * isAfterSale, isPaid or isMerchant flag switches the card's mode. Some tests bind a second order
 * into the same holder, to check that whatever the first bind set is replaced or cleared.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelverex.ai.R;
import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.model.Order;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The order cards of the order and after-sale lists: status texts and colours, and which actions show. */
@RunWith(AppRunner.class)
public class OrderListAdapterTest {

    /**
     * The adapter reads this same list; bind clears it and adds one order, so position 0 is always
     * the order under test.
     */
    private final ArrayList<Order> orders = new ArrayList<>();
    private final OrderListAdapter adapter = new OrderListAdapter(orders);
    /**
     * Parent view for onCreateViewHolder, with a fully set-up Robolectric activity as its context.
     */
    private final FrameLayout parent = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());

    private static Order order(String json) throws Exception {
        return Order.fromJson(new JSONObject(json));
    }

    /** Binds the given order into a new card, or into the given card when it is not null. */
    private OrderViewHolder bind(Order order, OrderViewHolder reuse) {
        orders.clear();
        orders.add(order);
        // Passing an earlier holder works like recycling a card: onBindViewHolder must overwrite
        // everything the previous bind left on it.
        OrderViewHolder holder = reuse != null ? reuse : (OrderViewHolder) adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    private OrderViewHolder bindStatus(String status) throws Exception {
        // A minimal order with only an id and an order_status, with the status put into the JSON
        // as a string.
        return bind(order("{\"id\":\"A1\",\"order_status\":\"" + status + "\"}"), null);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void afterSaleCardsShowTheRefundStateInItsColour() throws Exception {
        // In after-sale mode the status text follows refund_status: values 4, 6, 1, 7 and 8 each
        // give their own label and ARGB colour.
        adapter.isAfterSale = true;
        OrderViewHolder returning = bind(order("{\"id\":\"A1\",\"refund_status\":\"4\"}"), null);
        assertEquals("退款中(退货)", returning.statusText.getText().toString());
        assertEquals(0xFF2196F3, returning.statusText.getCurrentTextColor());
        assertTrue(shown(returning.footerContainer));

        OrderViewHolder refused = bind(order("{\"id\":\"A1\",\"refund_status\":\"6\"}"), null);
        assertEquals("已拒绝", refused.statusText.getText().toString());
        assertEquals(0xFFFF5252, refused.statusText.getCurrentTextColor());

        OrderViewHolder pending = bind(order("{\"id\":\"A1\",\"refund_status\":\"1\"}"), null);
        assertEquals("待审核", pending.statusText.getText().toString());
        assertEquals(0xFFFF9800, pending.statusText.getCurrentTextColor());

        OrderViewHolder refunded = bind(order("{\"id\":\"A1\",\"refund_status\":\"7\"}"), null);
        assertEquals("已退款", refunded.statusText.getText().toString());
        assertEquals(0xFF4CAF50, refunded.statusText.getCurrentTextColor());

        OrderViewHolder closed = bind(order("{\"id\":\"A1\",\"refund_status\":\"8\"}"), null);
        assertEquals("已关闭", closed.statusText.getText().toString());
        assertEquals(0xFF999999, closed.statusText.getCurrentTextColor());

        // With no refund_status the generic after-sale label appears, in the same grey as closed
        // (8).
        OrderViewHolder none = bind(order("{\"id\":\"A1\"}"), null);
        assertEquals("售后", none.statusText.getText().toString());
        assertEquals(0xFF999999, none.statusText.getCurrentTextColor());
    }

    @Test
    public void orderCardsNameTheOrderStatus() throws Exception {
        assertEquals("待发货", bindStatus("4").statusText.getText().toString());
        assertEquals("已发货", bindStatus("9").statusText.getText().toString());
        // A completed order (3) also hides the whole footer.
        OrderViewHolder done = bindStatus("3");
        assertEquals("已完成", done.statusText.getText().toString());
        assertFalse(shown(done.footerContainer));
        // Status 7 has no order label of its own and falls back to the unknown text.
        assertEquals("未知", bindStatus("7").statusText.getText().toString());
    }

    @Test
    public void statusOneIsAConfirmActionUnlessTheListIsOfOrdersToPay() throws Exception {
        OrderViewHolder confirm = bindStatus("1");
        assertEquals("确认收货", confirm.statusText.getText().toString());
        // Outside the to-pay list, status 1 turns the status text itself into a clickable confirm
        // action.
        assertTrue(confirm.statusText.hasOnClickListeners());

        adapter.isPaid = true;
        // Rebinding into the holder that already has the confirm listener shows that the listener
        // is removed, not just left in place.
        OrderViewHolder toPay = bind(order("{\"id\":\"A1\",\"order_status\":\"1\"}"), confirm);
        assertEquals("待付款", toPay.statusText.getText().toString());
        assertFalse("the confirm action is gone", toPay.statusText.hasOnClickListeners());
        // The buyer's pay actions, no merchant actions.
        assertTrue(shown(toPay.actionContainer));
        assertTrue(shown(toPay.secondaryAction));
        assertFalse(shown(toPay.primaryAction));
        assertTrue(shown(toPay.detailButton));
        assertTrue(shown(toPay.contactButton));
        assertFalse(shown(toPay.refundButton));
        assertFalse(shown(toPay.cancelButton));
    }

    @Test
    public void aMerchantsShippedOrderOffersRemindRefundAndCancel() throws Exception {
        adapter.isMerchant = true;
        // A shipped order (9) with an express number gives a merchant the remind, cancel and
        // refund buttons, with the refund button reading as an apply action and the detail button
        // hidden.
        OrderViewHolder shipped = bind(order("{\"id\":\"A1\",\"order_status\":\"9\",\"express_no\":\"SF1\"}"), null);
        assertTrue(shown(shipped.actionContainer));
        assertTrue(shown(shipped.primaryAction));
        assertFalse(shown(shipped.secondaryAction));
        assertTrue(shown(shipped.remindButton));
        assertTrue(shown(shipped.cancelButton));
        assertEquals("申请退款", shipped.refundButton.getText().toString());
        assertFalse(shown(shipped.detailButton));

        Order refunding = order("{\"id\":\"A1\",\"order_status\":\"9\"}");
        // Setting a refund number and status after parsing turns the refund button into a progress
        // button; this order also has no express_no, so the remind button hides.
        refunding.setRefundNo("R1");
        refunding.setRefundStatus("2");
        OrderViewHolder again = bind(refunding, shipped);
        assertEquals("退款进度", again.refundButton.getText().toString());
        assertFalse("no express number, no reminder", shown(again.remindButton));
    }

    @Test
    public void aMerchantsOrderToShipOffersOnlyTheRefund() throws Exception {
        adapter.isMerchant = true;
        OrderViewHolder toShip = bindStatus("4");
        assertTrue(shown(toShip.refundButton));
        assertFalse(shown(toShip.remindButton));
        assertFalse(shown(toShip.cancelButton));

        // Status 3 hides the whole action container, even in merchant mode.
        assertFalse("a finished order has no actions", shown(bindStatus("3").actionContainer));
    }

    @Test
    public void productRowsShowPriceCountAndSubtotalAndARebindReplacesThem() throws Exception {
        OrderViewHolder card = bind(order("{\"id\":\"A1\",\"order_status\":\"3\",\"total_amt\":\"59.8\",\"children\":["
                + "{\"productName\":\"眼镜\",\"price\":\"29.9\",\"num\":\"2\",\"total_amt\":\"59.8\"}]}"), null);
        // The total line comes from the order's own total_amt; each child becomes one row, with
        // price, quantity prefixed by x, and subtotal.
        assertEquals("订单总额：¥59.8", card.totalText.getText().toString());
        assertEquals(1, card.itemContainer.getChildCount());
        View row = card.itemContainer.getChildAt(0);
        assertEquals("眼镜", ((TextView) row.findViewById(R.id.productName)).getText().toString());
        assertEquals("¥29.9", ((TextView) row.findViewById(R.id.productPrice)).getText().toString());
        assertEquals("x2", ((TextView) row.findViewById(R.id.productQuantity)).getText().toString());
        assertEquals("小计：¥59.8", ((TextView) row.findViewById(R.id.productSubtotal)).getText().toString());

        // Two children, named through "name" and not "productName", replace the earlier single
        // row, so exactly two rows remain.
        bind(order("{\"id\":\"A2\",\"order_status\":\"3\",\"children\":[{\"name\":\"耳机\"},{\"name\":\"线\"}]}"), card);
        assertEquals(2, card.itemContainer.getChildCount());
        assertEquals("耳机", ((TextView) card.itemContainer.getChildAt(0).findViewById(R.id.productName)).getText().toString());
    }
}
