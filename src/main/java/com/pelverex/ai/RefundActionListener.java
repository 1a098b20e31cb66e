/*
 * Handles two buttons on the refund detail screen, reaching the activity through the MultiCallbackHolder holder's
 * c field. Action 0 queries logistics for a typed tracking number: it checks the number and the
 * refund number, disables the button and shows a progress label. It then posts the number as JSON
 * through the activity's OkHttp client and leaves the response to RefundQueryHold. Any other
 * action shows a confirm dialog for cancelling the refund, whose confirm step runs
 * DispatchRunnable2 with code 28.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.util.AppUtils;
import sytafen.retrofit2.MultiCallbackHolder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class RefundActionListener implements View.OnClickListener {
    public final int action;
    public final MultiCallbackHolder holder;

    public RefundActionListener(MultiCallbackHolder multiCallbackHolder, int i) {
        this.action = i;
        this.holder = multiCallbackHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MultiCallbackHolder multiCallbackHolder = this.holder;
        switch (this.action) {
            case 0:
                int i = RefundDetailActivity.DEFAULT_INDEX;
                RefundDetailActivity refundDetailActivity = (RefundDetailActivity) multiCallbackHolder.c;
                EditText editText = (EditText) refundDetailActivity.findViewById(R.id.et_tracking_number);
                TextView textView = (TextView) refundDetailActivity.findViewById(R.id.btn_query_logistics);
                String strI = f_2.i(editText);
                // An empty number or a missing refund number each stops here with a toast before
                // the button changes, so the button stays enabled.
                if (strI.isEmpty()) {
                    Toast.makeText(refundDetailActivity, "请输入快递单号", Toast.LENGTH_SHORT).show();
                    break;
                } else if (TextUtils.isEmpty(refundDetailActivity.refundNo)) {
                    Toast.makeText(refundDetailActivity, "退款单号缺失，请返回重试", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    textView.setText("查询物流中...");
                    // The button is disabled so repeated taps cannot send duplicate queries.
                    // RefundQueryHold receives the button and the number, and enqueue runs the
                    // call off the UI thread.
                    textView.setEnabled(false);
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("expressNo", strI);
                    } catch (Exception e) {
                        break;
                    }
                    refundDetailActivity.httpClient.newCall(new Request.Builder().url("https://express.example/ExpressQuery/api/express/track").post(RequestBody.create(jSONObject.toString(), MediaType.parse("application/json"))).build()).enqueue(new RefundQueryHolder(26, refundDetailActivity, textView, strI));
                    break;
                }
            default:
                int i2 = RefundDetailActivity.DEFAULT_INDEX;
                RefundDetailActivity refundDetailActivity2 = (RefundDetailActivity) multiCallbackHolder.c;
                refundDetailActivity2.getClass();
                Dialog dialogShowConfirmDialog = AppUtils.showConfirmDialog(refundDetailActivity2, "取消申请", "确定要取消退款申请吗？", "确定", new DispatchRunnable2(refundDetailActivity2, 28), "返回", null);
                // A null dialog is allowed; otherwise the dialog is made cancellable, so the back
                // key dismisses it without cancelling the refund.
                if (dialogShowConfirmDialog != null) {
                    dialogShowConfirmDialog.setCancelable(true);
                    break;
                }
                break;
        }
    }
}
