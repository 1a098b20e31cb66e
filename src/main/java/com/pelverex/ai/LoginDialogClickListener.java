/*
 * Dialog button handler shown during login that records whether the user allowed the foreground
 * service and then moves on to device selection. Mode 0 stores true and starts the user-online
 * foreground service; any other mode stores false and starts nothing. Both paths open
 * DeviceSelectActivity and finish the login screen, so either button leads to the same screen.
 */
package com.pelverex.ai;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final LoginActivity activity;
    public final SharedPreferences preferences;

    public LoginDialogClickListener(LoginActivity loginActivity, SharedPreferences sharedPreferences, int i10) {
        this.mode = i10;
        this.activity = loginActivity;
        this.preferences = sharedPreferences;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i10) {
        SharedPreferences sharedPreferences = this.preferences;
        LoginActivity loginActivity = this.activity;
        switch (this.mode) {
            case 0:
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so code that reads the flag right after this already sees true.
                sharedPreferences.edit().putBoolean(AppConstants.foregroundServiceAuthKey, true).apply();
                App.getInstance().startUserOnlineForegroundService();
                loginActivity.startActivity(new Intent(loginActivity, DeviceSelectActivity.class));
                // Finishing after startActivity takes the login screen off the back stack, so Back
                // from device selection does not return here.
                loginActivity.finish();
                break;
            default:
                sharedPreferences.edit().putBoolean(AppConstants.foregroundServiceAuthKey, false).apply();
                loginActivity.startActivity(new Intent(loginActivity, DeviceSelectActivity.class));
                loginActivity.finish();
                break;
        }
    }
}
