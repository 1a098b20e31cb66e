/*
 * Checks order parsing in isolation. parseOrderList turns a shop-server reply string into Order
 * objects. It tolerates a leading BOM, non-object entries in the lists and single-quote-closed
 * strings. A failing code, a missing code, a missing list, non-JSON or null input each yield an
 * empty list. fromJson decides refunds from the refund number and status.
 */
package com.pelverex.ai.model;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The order list reply of the shop server and the refund rule of the order screens. */
@RunWith(AppRunner.class)
public class OrderTest {

    @Test
    public void aSuccessfulReplyGivesItsOrdersWithTheirItems() {
        // The reply starts with a BOM and a space, and the code is numeric 1. The child 5 and the
        // string "skip" are not objects and are dropped, leaving O1 with one item and O2.
        String reply = "\ufeff {\"code\":1,\"result\":{\"goods\":["
                + "{\"id\":\"O1\",\"order_status\":\"2\",\"total_amt\":\"99.00\",\"phone\":\"13800001234\","
                + "\"children\":[{\"id\":\"G7\",\"name\":\"血压计\",\"pic\":\"p.jpg\",\"price\":\"99.00\"}, 5]},"
                + "\"skip\", {\"id\":\"O2\"}]}}";
        ArrayList<Order> orders = Order.parseOrderList(reply);
        assertEquals(2, orders.size());
        Order first = orders.get(0);
        assertEquals("O1", first.getId());
        assertEquals("99.00", first.getTotalAmt());
        // The phone suffix is the last four digits: 13800001234 gives "1234".
        assertEquals("1234", first.getPhoneSuffix());
        assertEquals(1, first.getChildren().size());
        OrderItem item = (OrderItem) first.getChildren().get(0);
        assertEquals("G7", item.getCode());
        assertEquals("血压计", item.getProductName());
        assertEquals("p.jpg", item.getImageUrl());
        // No quantity field is sent, yet the item reports "1", and O2 with no amount reports "0".
        assertEquals("1", item.getNum());
        assertEquals("0", orders.get(1).getTotalAmt());
    }

    @Test
    public void aStrayQuoteClosingAStringIsRepaired() {
        // Both ids end in a single quote instead of a double quote, and the code is the string
        // "1". Parsing still yields two orders with clean ids and O1's time.
        String reply = "{\"code\":\"1\",\"result\":{\"goods\":[{\"id\":\"O1',\"time\":\"t\"},{\"id\":\"O2'}]}}";
        ArrayList<Order> orders = Order.parseOrderList(reply);
        assertEquals(2, orders.size());
        assertEquals("O1", orders.get(0).getId());
        assertEquals("t", orders.get(0).getTime());
        assertEquals("O2", orders.get(1).getId());
    }

    @Test
    public void aFailedOrBrokenReplyGivesNoOrders() {
        // Code 0, no code, no goods list, an HTML page and null each give an empty list rather
        // than null or an exception.
        assertTrue(Order.parseOrderList("{\"code\":0,\"result\":{\"goods\":[{\"id\":\"O1\"}]}}").isEmpty());
        assertTrue(Order.parseOrderList("{\"result\":{\"goods\":[{\"id\":\"O1\"}]}}").isEmpty());
        assertTrue(Order.parseOrderList("{\"code\":1,\"result\":{}}").isEmpty());
        assertTrue(Order.parseOrderList("<html>502</html>").isEmpty());
        assertTrue(Order.parseOrderList(null).isEmpty());
    }

    @Test
    public void aRefundNeedsARefundNumberAndARealStatus() throws Exception {
        // A refund needs a refund number other than "NULL" or "None" and a status that is neither
        // "0" nor JSON null.
        assertTrue(Order.fromJson(new JSONObject("{\"refund_no\":\"R1\",\"refund_status\":\"1\"}")).hasRefund());
        assertFalse(Order.fromJson(new JSONObject("{\"refund_no\":\"R1\",\"refund_status\":\"0\"}")).hasRefund());
        assertFalse(Order.fromJson(new JSONObject("{\"refund_no\":\"NULL\",\"refund_status\":\"1\"}")).hasRefund());
        assertFalse(Order.fromJson(new JSONObject("{\"refund_no\":\"None\",\"refund_status\":\"1\"}")).hasRefund());
        assertFalse(Order.fromJson(new JSONObject("{\"refund_no\":\"R1\",\"refund_status\":null}")).hasRefund());
    }
}
