/*
 * Handles clicks on the refund screen: mode 0 closes the activity, and any other mode submits a
 * refund request. The submission checks in turn that no request is in flight, a reason is chosen,
 * at least one item is checked and a user is logged in, showing a toast for the first check that
 * fails. It totals price times quantity over the checked items, builds a refund number and a JSON
 * body, marks the activity as submitting, and hands the body to AppUtils.startTask with
 * MultiCallback mode 27.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import app.dispatch2.MultiCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RefundClickListener implements View.OnClickListener {

    public final int mode;
    public final RefundApplyActivity activity;

    public RefundClickListener(RefundApplyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RefundApplyActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                break;
            default:
                // While submitting is true, taps are ignored; the flag is set just before the
                // request is sent.
                if (!activity.submitting) {
                    // refundRemark is the chosen refund reason and goes into refund_reason, while
                    // the extra-remark field becomes remark.
                    if (!activity.refundRemark.isEmpty()) {
                        double d = 0.0d;
                        boolean z = false;
                        // checkedStates and quantities are indexed in step with the order's items.
                        // Example: "12.50" times 2 plus "3" times 1 gives 28.0, sent as "28.00".
                        // An item whose price fails to parse adds nothing to the amount, but it
                        // still counts as selected and is still listed.
                        for (int i = 0; i < activity.order.getChildren().size(); i++) {
                            if (activity.checkedStates.get(i).booleanValue()) {
                                z = true;
                                OrderItem oi = (OrderItem) activity.order.getChildren().get(i);
                                try {
                                    d += Double.parseDouble(oi.getPrice()) * activity.quantities.get(i).intValue();
                                } catch (Exception unused) {
                                }
                            }
                        }
                        if (z) {
                            String remark = com.baidu.mapapi.map.f_2.i((EditText) activity.findViewById(R.id.etExtraRemark));
                            String itsid = App.getInstance().getItsid();
                            if (itsid != null && !itsid.isEmpty()) {
                                // The refund number is "RF", a 14-digit local timestamp and a
                                // zero-padded random number from 0 to 9999; a draw of 42 becomes
                                // "0042", giving 20 characters in all.
                                String str2 = "RF" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + String.format("%04d", Integer.valueOf(new Random().nextInt(10000)));
                                StringBuilder sb = new StringBuilder();
                                sb.append(AppConstants.phoneGoUrl);
                                sb.append("mbid=11672&itsid=");
                                String strAppendAll = sb.append(itsid).toString();
                                JSONObject body = new JSONObject();
                                try {
                                    body.put("refund_no", str2);
                                    body.put("order_no", activity.order.getId());
                                    body.put("refund_type", activity.refundType);
                                    body.put("refund_amount", String.format(Locale.US, "%.2f", Double.valueOf(d)));
                                    body.put("refund_reason", activity.refundRemark);
                                    body.put("remark", remark);
                                    JSONArray items = new JSONArray();
                                    for (int i2 = 0; i2 < activity.order.getChildren().size(); i2++) {
                                        if (activity.checkedStates.get(i2).booleanValue()) {
                                            OrderItem item = (OrderItem) activity.order.getChildren().get(i2);
                                            JSONObject io = new JSONObject();
                                            io.put("code", item.getCode());
                                            io.put("name", item.getProductName());
                                            io.put("price", item.getPrice());
                                            io.put("qty", String.valueOf(activity.quantities.get(i2)));
                                            io.put("img", AppUtils.normalizeAvatarUrl(item.getImageUrl()));
                                            items.put(io);
                                        }
                                    }
                                    // refund_items is stored as a JSON string rather than a nested
                                    // array, so the receiver gets it as text.
                                    body.put("refund_items", items.toString());
                                } catch (Exception e) {
                                    Toast.makeText(activity, "参数错误", Toast.LENGTH_SHORT).show();
                                    // The break leaves the switch before submitting or loading is
                                    // touched, so no request is sent and the screen stays usable.
                                    break;
                                }

                                // The loading view is shown only after the body is complete, right
                                // before the request starts.
                                activity.submitting = true;
                                activity.loadingView.setVisibility(View.VISIBLE);
                                AppUtils.startTask(strAppendAll, body.toString(), new MultiCallback(activity, false, str2, 27));
                            } else {
                                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "请至少选择一个商品", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "请选择退款原因", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
