/*
 * Click handler for the refund detail screen, where the type code picks the action: 0 closes the
 * screen, 1 copies the return address to the clipboard, and any other value reloads the detail.
 */
package com.pelverex.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class RefundClickListener2 implements View.OnClickListener {

    public final RefundDetailActivity activity;

    public final int type;

    public RefundClickListener2(RefundDetailActivity refundDetailActivity, int i) {
        this.type = i;
        this.activity = refundDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        RefundDetailActivity refundDetailActivity = this.activity;
        switch (this.type) {
            case 0:
                refundDetailActivity.finish();
                return;
            case 1:
                // A missing address view or empty address text makes the copy a silent no-op.
                TextView textView = refundDetailActivity.fieldView3;
                if (textView != null) {
                    String string = textView.getText().toString();
                    if (!TextUtils.isEmpty(string)) {
                        // Builds three lines labelled recipient, phone and address, e.g. 收件人：A,
                        // 电话：B and 地址：C. Only the address is checked for emptiness; the other two
                        // fields are copied even if blank.
                        StringBuilder sb = new StringBuilder();
                        sb.append("收件人：");
                        sb.append((Object) refundDetailActivity.fieldView1.getText());
                        sb.append("\n电话：");
                        sb.append((Object) refundDetailActivity.fieldView2.getText());
                        sb.append("\n地址：");
                        sb.append(string);
                        String string2 = sb.toString();
                        ClipboardManager clipboardManager = (ClipboardManager) refundDetailActivity.getSystemService("clipboard");
                        // Without a clipboard service nothing is copied and no toast appears.
                        if (clipboardManager != null) {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("退货地址", string2));
                            Toast.makeText(refundDetailActivity, "地址已复制", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                refundDetailActivity.loadDetail();
                return;
        }
    }
}
