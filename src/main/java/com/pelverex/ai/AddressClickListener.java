/*
 * Routes address screen clicks by mode: 0 closes the screen, 1 switches the view to state 1 and
 * reloads the addresses, and 2 or any other value opens the add-address screen.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

public final class AddressClickListener implements View.OnClickListener {

    public final int mode;
    public final AddressActivity activity;

    public AddressClickListener(AddressActivity activity, int type) {
        this.mode = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AddressActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                // The view state changes before the fetch is started.
                activity.setViewState(1);
                activity.fetchAddresses();
                break;
            case 2:
            default:
                activity.startActivity(new Intent(activity, AddAddressActivity.class));
                break;
        }
    }
}
