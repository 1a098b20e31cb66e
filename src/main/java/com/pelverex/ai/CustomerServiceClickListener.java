/*
 * Handles clicks on the customer service chat screen, with mode choosing the action. The actions
 * are: toggling the media preview, closing the screen, discarding pending media, opening a media
 * source picker, sending the pending message, hiding the product card, or sending the product
 * context. Every action is delegated to CustomerServiceActivity, which owns the dialog, the
 * pending media, the product card and the connection state.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public final class CustomerServiceClickListener implements View.OnClickListener {

    public final int mode;
    public final CustomerServiceActivity activity;

    public CustomerServiceClickListener(CustomerServiceActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                // Works as a toggle: an open fullscreen dialog is dismissed, and otherwise the
                // pending preview is shown.
                if (activity.fullscreenDialog != null) {
                    activity.fullscreenDialog.dismiss();
                    return;
                } else {
                    activity.showPendingPreview();
                    return;
                }
            case 1:
                activity.finish();
                return;
            case 2:
                activity.clearPendingMedia(true);
                return;
            case 3:
                // Clicked rows reach DialogItemClickListener by position, so the order of these
                // labels must stay in step with how it handles positions.
                String[] options = new String[]{"拍照", "拍视频", "从相册选择图片", "从相册选择视频"};
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_custom_list, null);
                TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
                ListView listView = dialogView.findViewById(R.id.list_view);
                TextView cancelButton = dialogView.findViewById(R.id.cancel_button);
                dialogTitle.setText("发送媒体");
                listView.setAdapter(new ArrayAdapter<>(activity, R.layout.dialog_list_item, options));

                AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
                listView.setOnItemClickListener(new DialogItemClickListener(activity, dialog,0));
                cancelButton.setOnClickListener(new DialogDismissListener2(dialog, 2));
                dialog.show();
                // Styling is applied after show(). The transparent background lets the custom
                // layout draw its own shape. The width is 85% of the screen, so 1080 px gives 918
                // px, and the height stays wrap content.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.85f), -2);
                    return;
                }
                return;
            case 4:
                activity.sendPendingMessage();
                return;
            case 5:
                if (activity.productCard != null) {
                    // 8 is View.GONE, so the card is removed from the layout rather than only made
                    // invisible.
                    activity.productCard.setVisibility(View.GONE);
                    return;
                }
                return;
            default:
                String productContext = activity.buildProductContext();
                // A null context leaves nothing to send, so the card is just hidden.
                if (productContext == null) {
                    if (activity.productCard != null) {
                        activity.productCard.setVisibility(View.GONE);
                        return;
                    }
                    return;
                } else if (!activity.connected || activity.agent == null) {
                    Toast.makeText(activity, "正在连接客服，请稍候再发送", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Log.d("CustomerService", "用户点击发送商品上下文: " + productContext);
                    // The card is hidden only after the text has been passed to sendTextMessage.
                    activity.sendTextMessage(productContext);
                    if (activity.productCard != null) {
                        activity.productCard.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
        }
    }
}
