/*
 * One dismiss listener class serves several screens: the action code decides which activity type
 * the stored BaseActivity is cast to and which cleanup runs when the dialog closes. The creator must pair
 * each code with the matching activity type, because a mismatch fails with a ClassCastException at
 * dismissal. Each branch releases the state that belonged to the dismissed dialog, so the screen
 * can build a fresh dialog next time.
 */
package com.pelverex.ai;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.BaseActivity;

import java.util.regex.Pattern;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int action;
    public final BaseActivity dialog;

    public DialogDismissListener(BaseActivity baseActivity, int action) {
        this.action = action;
        this.dialog = baseActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BaseActivity baseActivity = this.dialog;
        switch (this.action) {
            case 0:
                AlbumActivity albumActivity = (AlbumActivity) baseActivity;
                // The periodic log refresher is removed before the dialog and view references are
                // dropped, so it does not keep running against a discarded log view.
                albumActivity.refreshHandler.removeCallbacks(albumActivity.logRefresher);
                albumActivity.diagnosticDialog = null;
                albumActivity.logView = null;
                return;
            case 1:
                int i = CustomerServiceActivity.MODE_DEFAULT;
                CustomerServiceActivity customerServiceActivity = (CustomerServiceActivity) baseActivity;
                customerServiceActivity.releasePlayer();
                // Releasing the player before clearing the reference ensures playback does not
                // outlive the fullscreen dialog.
                customerServiceActivity.fullscreenDialog = null;
                return;
            case 2:
                // Cases 2 and 3 delegate to static helpers on their activities and pass the
                // dismissed dialog along.
                DeviceSelectActivity.onScanningDialogDismissed((DeviceSelectActivity) baseActivity, dialogInterface);
                return;
            case 3:
                MainActivity.invokeShowScanningDialog((MainActivity) baseActivity, dialogInterface);
                return;
            case 4:
                Pattern pattern = ManualDetailActivity.imagePattern;
                ((ManualDetailActivity) baseActivity).releaseResources();
                return;
            default:
                int i2 = ProductDetailActivity.INITIAL_STATE;
                ProductDetailActivity productDetailActivity = (ProductDetailActivity) baseActivity;
                Log.d("ProductDetail", "【支付】购买弹窗关闭 | paying=" + productDetailActivity.paying);
                // Closing the purchase dialog mid-payment ends the flow with finishPayment(null);
                // otherwise the dismissal is only logged.
                if (productDetailActivity.paying) {
                    productDetailActivity.resetPayState(null);
                    return;
                }
                return;
        }
    }
}
