/*
 * Click handler shared by three screens, with mode choosing both the screen and the action. Mode 0
 * closes DialogueTranslationActivity, mode 1 routes the profile entry on MineActivity, and any
 * other mode closes PhotoTranslateActivity. Each branch casts the stored activity, so the mode
 * must match the screen the listener was built with.
 */
package com.pelverex.ai;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.util.AppConstants;

public final class NavigationClickListener2 implements View.OnClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public NavigationClickListener2(AppCompatActivity baseActivity, int i10) {
        this.mode = i10;
        this.activity = baseActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppCompatActivity baseActivity = this.activity;
        switch (this.mode) {
            case 0:
                ((DialogueTranslationActivity) baseActivity).finish();
                break;
            case 1: {
                MineActivity mineActivity = (MineActivity) baseActivity;
                SharedPreferences preferences = mineActivity.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
                String userId = preferences.getString(AppConstants.userIdKey, "");
                // The token is read under savedElementIdKey, and both values default to empty when
                // missing. Both must be non-empty to count as logged in, so a stored id with no
                // token still leads to the login screen.
                String token = preferences.getString(AppConstants.savedElementIdKey, "");
                // Logged in users go to their profile, others to the login screen
                if (!userId.isEmpty() && !token.isEmpty()) {
                    mineActivity.startActivity(new Intent(mineActivity, UserProfileActivity.class));
                } else {
                    Intent intent = new Intent(mineActivity, LoginActivity.class);
                    // from_mine marks the login as opened from this screen, and the result returns
                    // to MineActivity with request code 1001.
                    intent.putExtra("from_mine", true);
                    mineActivity.startActivityForResult(intent, 1001);
                }
                break;
            }
            default:
                ((PhotoTranslateActivity) baseActivity).finish();
                break;
        }
    }
}
