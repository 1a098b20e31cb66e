/*
 * Project back-press callback (not part of androidx.fragment): the system back on
 * ConnectDeviceActivity does what its back button does.
 */
package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.ConnectDeviceClickListener;

public final class ConnectDeviceBackCallback extends OnBackPressedCallback {
    public final ConnectDeviceActivity activity;

    public ConnectDeviceBackCallback(ConnectDeviceActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        new ConnectDeviceClickListener(activity, 0).onClick(activity.backButton);
    }
}
