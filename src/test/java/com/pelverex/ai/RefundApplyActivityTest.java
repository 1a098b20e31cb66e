/*
 * Checks RefundApplyActivity by opening it on an Order parsed from JSON and then driving its views
 * and the fields it exposes. Each child of itemsContainer is one item row whose child 0 is the
 * check box and child 3 is the quantity stepper; amount reads the refund total label again after
 * each change. Submitting runs the reason, item and login checks in that order, each with its own
 * toast; once all pass, submitting and loadingView stay set until the request fails.
 */
package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.jobs.JobTest;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.service.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The refund form: one row per ordered item, checked and at its ordered count; the amount is price
 * times count over the checked rows; the submit checks reason, items and login in turn.
 */
@RunWith(AppRunner.class)
public class RefundApplyActivityTest {

    /**
     * G1 gives 12.50 × 2 = 25.00 and G2 gives 3 × 1 = 3.00, so the form starts at 28.00.
     */
    private static final String TWO_ITEMS = "{\"id\":\"A1\",\"children\":["
            + "{\"code\":\"G1\",\"productName\":\"眼镜\",\"price\":\"12.50\",\"num\":\"2\"},"
            + "{\"code\":\"G2\",\"productName\":\"线\",\"price\":\"3\",\"num\":\"1\"}]}";

    private static RefundApplyActivity open(String orderJson) throws Exception {
        // Order.fromJson turns the "children" array into the order's items, and the Order travels
        // to the form in the "order" extra.
        Order order = Order.fromJson(new JSONObject(orderJson));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefundApplyActivity.class)
                .putExtra("order", order);
        // setup() runs through resume, so the item rows already exist when open returns.
        return Robolectric.buildActivity(RefundApplyActivity.class, intent).setup().get();
    }

    private static String amount(RefundApplyActivity form) {
        return ((TextView) form.findViewById(R.id.tv_refund_amount)).getText().toString();
    }

    private static LinearLayout row(RefundApplyActivity form, int i) {
        return (LinearLayout) form.itemsContainer.getChildAt(i);
    }

    /** The row's quantity stepper: minus, count, plus. */
    private static LinearLayout stepper(RefundApplyActivity form, int i) {
        // The stepper sits at index 3 of the row, with its count at index 1 between the minus and
        // plus buttons.
        return (LinearLayout) row(form, i).getChildAt(3);
    }

    @Test
    public void theFormStartsWithEveryItemAtItsOrderedCount() throws Exception {
        RefundApplyActivity form = open(TWO_ITEMS);
        assertEquals(2, form.itemsContainer.getChildCount());
        // The order number label is built from the order's "id".
        assertEquals("订单号：A1", ((TextView) form.findViewById(R.id.tv_refund_order_no)).getText().toString());
        assertEquals("2", ((TextView) stepper(form, 0).getChildAt(1)).getText().toString());
        assertEquals("退款金额：¥28.00", amount(form));
    }

    @Test
    public void uncheckingAnItemTakesItOutOfTheAmount() throws Exception {
        RefundApplyActivity form = open(TWO_ITEMS);
        ((CheckBox) row(form, 1).getChildAt(0)).setChecked(false);
        // Unchecking G2 removes its 3.00 from 28.00; checking it again puts it back.
        assertEquals("退款金额：¥25.00", amount(form));
        ((CheckBox) row(form, 1).getChildAt(0)).setChecked(true);
        assertEquals("退款金额：¥28.00", amount(form));
    }

    @Test
    public void theCountStaysBetweenOneAndTheOrderedCount() throws Exception {
        RefundApplyActivity form = open(TWO_ITEMS);
        LinearLayout stepper = stepper(form, 0);
        TextView count = (TextView) stepper.getChildAt(1);
        // Plus at the ordered count of 2 leaves it at 2.
        stepper.getChildAt(2).performClick();
        assertEquals("2", count.getText().toString());
        stepper.getChildAt(0).performClick();
        assertEquals("1", count.getText().toString());
        // G1 at 1 now adds 12.50, plus G2's 3.00, giving 15.50.
        assertEquals("退款金额：¥15.50", amount(form));
        // Minus at 1 leaves the count at 1.
        stepper.getChildAt(0).performClick();
        assertEquals("1", count.getText().toString());
        stepper.getChildAt(2).performClick();
        assertEquals("2", count.getText().toString());
        assertEquals("退款金额：¥28.00", amount(form));
    }

    @Test
    public void anItemWithoutAPriceAddsNothing() throws Exception {
        // The first item's empty price adds nothing, and the second item's unreadable count "x"
        // starts at 1, so the total is 0 + 3 × 1 = 3.00.
        RefundApplyActivity form = open("{\"id\":\"A1\",\"children\":["
                + "{\"productName\":\"眼镜\",\"price\":\"\",\"num\":\"2\"},{\"productName\":\"线\",\"price\":\"3\",\"num\":\"x\"}]}");
        assertEquals("1", ((TextView) stepper(form, 1).getChildAt(1)).getText().toString());
        assertEquals("退款金额：¥3.00", amount(form));
    }

    @Test
    public void anOrderWithoutItemsClosesTheForm() throws Exception {
        // With no "children" the form shows an error toast and finishes instead of showing an
        // empty list.
        RefundApplyActivity form = open("{\"id\":\"A1\"}");
        assertEquals("订单数据异常", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void theRefundTypeFollowsTheChosenOption() throws Exception {
        RefundApplyActivity form = open(TWO_ITEMS);
        // Each option click stores that option's label string in refundType.
        form.findViewById(R.id.refund_type_return).performClick();
        assertEquals("退货退款", form.refundType);
        form.findViewById(R.id.refund_type_only).performClick();
        assertEquals("仅退款", form.refundType);
    }

    @Test
    public void submitAsksForAReasonThenAnItemThenALogin() throws Exception {
        RefundApplyActivity form = open(TWO_ITEMS);
        View submit = form.findViewById(R.id.refund_submit_btn);
        submit.performClick();
        // With no reason chosen, the reason check fires first.
        assertEquals("请选择退款原因", ShadowToast.getTextOfLatestToast());

        TextView first = form.findViewById(R.id.reason_1);
        // The test sets the text before clicking, and refundRemark takes the clicked view's
        // current text.
        first.setText("拍错了");
        first.performClick();
        TextView reason = form.findViewById(R.id.reason_2);
        reason.setText("不想要了");
        reason.performClick();
        assertEquals("不想要了", form.refundRemark);
        // only the reason picked last stays marked
        assertEquals(0xFF666666, first.getCurrentTextColor());
        // The chosen reason turns white and the previous one goes back to grey.
        assertEquals(0xFFFFFFFF, reason.getCurrentTextColor());
        ((CheckBox) row(form, 0).getChildAt(0)).setChecked(false);
        ((CheckBox) row(form, 1).getChildAt(0)).setChecked(false);
        // A reason is now set, so with every row unchecked the item check is the one that fires.
        submit.performClick();
        assertEquals("请至少选择一个商品", ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(form, 1).getChildAt(0)).setChecked(true);
        // An empty itsid counts as not logged in; submitting stays false, so no request was
        // started.
        App.getInstance().setItsid("");
        submit.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(form.submitting);
    }

    @Test
    public void aFailedSubmitLetsTheUserTryAgain() throws Exception {
        RefundApplyActivity form = open(TWO_ITEMS);
        TextView reason = form.findViewById(R.id.reason_1);
        reason.setText("不想要了");
        reason.performClick();
        // A non-empty id passes the login check, so the request is really sent.
        App.getInstance().setItsid("u1");
        form.findViewById(R.id.refund_submit_btn).performClick();
        // The flag and the loading view are set as soon as the request starts, before any reply.
        assertTrue(form.submitting);
        assertEquals(View.VISIBLE, form.loadingView.getVisibility());

        // Waits up to 15 s for the failure toast that the request's error path shows.
        JobTest.await(() -> "提交失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(form.submitting);
        assertEquals(View.GONE, form.loadingView.getVisibility());
        // After the failure the flag is cleared, the loading view hidden and the form left open,
        // so the user can submit again.
        assertFalse(form.isFinishing());
    }
}
