/*
 * Checks CheckoutActivity.parseOrderNo, which pulls an order number out of the raw order reply;
 * each case hands a bare activity instance and a reply string to the parser. The cases fix the
 * search order (top level, then the result object, then the first goods entry) and the rule that
 * only digit runs of ten or more count.
 */
package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelverex.ai.jobs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The order number the checkout takes from the server's order reply: the first all-digit value of ten or more digits. */
@RunWith(AppRunner.class)
public class CheckoutActivityTest {

    private static String orderNo(String reply) {
        // The activity is only created, not set up, because the parser needs nothing from it but
        // the instance passed as its first argument.
        return CheckoutActivity.parseOrderNo(Robolectric.buildActivity(CheckoutActivity.class).get(), reply);
    }

    @Test
    public void theTopLevelIsSearchedFirstInKeyOrder() {
        // order_no comes first in the text, yet the id value is expected, so the top level is
        // searched in the parser's own key order with id ahead of order_no, and result is never
        // reached.
        assertEquals("1111111111", orderNo("{\"order_no\":\"2222222222\",\"id\":\"1111111111\","
                + "\"result\":{\"id\":\"3333333333\"}}"));
        assertEquals("a number is read as its digits", "12345678901", orderNo("{\"orderId\":12345678901}"));
    }

    @Test
    public void shortOrMixedValuesAreSkippedForTheResultObject() {
        // "42" is too short and "A12345678901" holds a letter, so both top-level values fail and
        // the thirteen-digit order_no inside result is taken.
        assertEquals("1234567890123", orderNo("{\"id\":\"42\",\"order_no\":\"A12345678901\","
                + "\"result\":{\"order_no\":\"1234567890123\"}}"));
    }

    @Test
    public void theFirstGoodsEntryIsTheLastPlaceLooked() {
        // result has no qualifying value of its own ("1" is too short), so the first goods entry's
        // billNo is taken; the second entry's ten-digit id is never needed.
        assertEquals("9876543210", orderNo("{\"result\":{\"code\":\"1\",\"goods\":["
                + "{\"billNo\":\"9876543210\"},{\"id\":\"5555555555\"}]}}"));
        // The first goods entry holds only "1", and a later entry is not searched, so a valid id
        // in the second entry still gives null.
        assertNull(orderNo("{\"result\":{\"goods\":[{\"id\":\"1\"},{\"id\":\"5555555555\"}]}}"));
    }

    @Test
    public void aReplyThatIsNoJsonGivesNoOrderNumber() {
        // Input that is not JSON gives null rather than an exception.
        assertNull(orderNo("<html>502</html>"));
    }
}
