/*
 * Routes list item taps in two kinds of dialog. With type 0 it closes the customer-service media
 * menu, then asks for the permissions the chosen item needs before running a MediaPickerRunnable
 * with the same index. With any other type it passes the tap to DeviceSelectActivity's scan-list
 * handler.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Type 0 means the media menu; any other value means the device list.
     */
    public final int type;
    public final AppCompatActivity activity;
    public final Dialog dialog;

    public DialogItemClickListener(AppCompatActivity activity, Dialog dialog, int type) {
        this.type = type;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        switch (this.type) {
            case 0:
                // Type 0 requires a CustomerServiceActivity and an AlertDialog; other types need a
                // DeviceSelectActivity instead.
                CustomerServiceActivity serviceActivity = (CustomerServiceActivity) this.activity;
                ((AlertDialog) this.dialog).dismiss();
                switch (position) {
                    case 0:
                        // Camera capture always needs only the camera permission.
                        serviceActivity.requestPermissions(new MediaPickerRunnable(serviceActivity, 0), new String[]{"android.permission.CAMERA"});
                        return;
                    case 1:
                        // From API 33 only the camera is requested; older releases also ask to
                        // record audio and to write external storage.
                        serviceActivity.requestPermissions(new MediaPickerRunnable(serviceActivity, 1), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                new String[]{"android.permission.CAMERA"} :
                                new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"});
                        return;
                    case 2:
                        // From API 33 an empty permission list is passed; older releases ask to
                        // read external storage.
                        serviceActivity.requestPermissions(new MediaPickerRunnable(serviceActivity, 2), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                new String[]{} :
                                new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
                        return;
                    case 3:
                        serviceActivity.requestPermissions(new MediaPickerRunnable(serviceActivity, 3), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                new String[]{} :
                                new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
                        return;
                    // Positions beyond 3 do nothing besides closing the menu.
                    default:
                        return;
                }
            default:
                ((DeviceSelectActivity) this.activity).onScanDeviceItemClick((androidx.appcompat.app.AlertDialog) this.dialog, adapterView, view, position, id);
                return;
        }
    }
}
