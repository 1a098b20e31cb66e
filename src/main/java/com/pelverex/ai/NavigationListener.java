/*
 * Bottom-tab handler shared by several screens. Each checked id is mapped to a target activity,
 * which is started with the transition animation turned off. The current screen then finishes, so
 * tab screens replace one another instead of stacking. kind selects the host the listener was
 * built for and therefore the cast: 0 shop, 1 album, 2 device, 3 device selection (delegated to
 * that activity), and anything else the mine screen. Ids a host has no branch for do nothing.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public final class NavigationListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final AppCompatActivity activity;

    /**
     * The caller must pass an activity of the class that kind expects; a mismatch fails with
     * ClassCastException on the first checked change.
     */
    public NavigationListener(AppCompatActivity baseActivity, int n) {
        this.kind = n;
        this.activity = baseActivity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int n) {
        AppCompatActivity baseActivity = this.activity;
        switch (this.kind) {
            case 0: {
                AIShopActivity shopActivity = (AIShopActivity) baseActivity;
                // overridePendingTransition(0, 0) suppresses the enter and exit animation.
                // finish() after startActivity drops this screen so the back stack does not grow
                // with each tab switch.
                if (n == R.id.tab1) {
                    shopActivity.startActivity(new Intent(shopActivity, DeviceSelectActivity.class));
                    shopActivity.overridePendingTransition(0, 0);
                    shopActivity.finish();
                } else if (n == R.id.tab2) {
                    shopActivity.startActivity(new Intent(shopActivity, DeviceActivity.class));
                    shopActivity.overridePendingTransition(0, 0);
                    shopActivity.finish();
                } else if (n != R.id.tab3) {
                    if (n == R.id.tab4) {
                        shopActivity.startActivity(new Intent(shopActivity, MomentActivity.class));
                        shopActivity.overridePendingTransition(0, 0);
                        shopActivity.finish();
                    } else if (n == R.id.tab5) {
                        shopActivity.startActivity(new Intent(shopActivity, MineActivity.class));
                        shopActivity.overridePendingTransition(0, 0);
                        shopActivity.finish();
                    }
                }
                return;
            }
            case 1: {
                // The album host handles all five ids, since none of them routes back to
                // AlbumActivity.
                AlbumActivity albumActivity = (AlbumActivity) baseActivity;
                if (n == R.id.tab1) {
                    albumActivity.startActivity(new Intent(albumActivity, DeviceSelectActivity.class));
                    albumActivity.overridePendingTransition(0, 0);
                    albumActivity.finish();
                } else if (n == R.id.tab2) {
                    albumActivity.startActivity(new Intent(albumActivity, DeviceActivity.class));
                    albumActivity.overridePendingTransition(0, 0);
                    albumActivity.finish();
                } else if (n == R.id.tab3) {
                    albumActivity.startActivity(new Intent(albumActivity, AIShopActivity.class));
                    albumActivity.overridePendingTransition(0, 0);
                    albumActivity.finish();
                } else if (n == R.id.tab4) {
                    albumActivity.startActivity(new Intent(albumActivity, MomentActivity.class));
                    albumActivity.overridePendingTransition(0, 0);
                    albumActivity.finish();
                } else if (n == R.id.tab5) {
                    albumActivity.startActivity(new Intent(albumActivity, MineActivity.class));
                    albumActivity.overridePendingTransition(0, 0);
                    albumActivity.finish();
                }
                return;
            }
            case 2: {
                DeviceActivity deviceActivity = (DeviceActivity) baseActivity;
                if (n == R.id.tab1) {
                    deviceActivity.startActivity(new Intent(deviceActivity, DeviceSelectActivity.class));
                    deviceActivity.overridePendingTransition(0, 0);
                    deviceActivity.finish();
                } else if (n != R.id.tab2) {
                    if (n == R.id.tab3) {
                        deviceActivity.startActivity(new Intent(deviceActivity, AIShopActivity.class));
                        deviceActivity.overridePendingTransition(0, 0);
                        deviceActivity.finish();
                    } else if (n == R.id.tab4) {
                        deviceActivity.startActivity(new Intent(deviceActivity, MomentActivity.class));
                        deviceActivity.overridePendingTransition(0, 0);
                        deviceActivity.finish();
                    } else if (n == R.id.tab5) {
                        deviceActivity.startActivity(new Intent(deviceActivity, MineActivity.class));
                        deviceActivity.overridePendingTransition(0, 0);
                        deviceActivity.finish();
                    }
                }
                return;
            }
            case 3: {
                // DeviceSelectActivity does its own routing in a static helper, which also
                // receives the group.
                DeviceSelectActivity.onNavigationTabChanged((DeviceSelectActivity) baseActivity, radioGroup, n);
                return;
            }
        }
        // Any other kind is treated as the mine screen. It has no branch for the id that other
        // hosts route to MineActivity, so that id does nothing here.
        MineActivity mineActivity = (MineActivity) baseActivity;
        if (n == R.id.tab1) {
            mineActivity.startActivity(new Intent(mineActivity, DeviceSelectActivity.class));
            mineActivity.overridePendingTransition(0, 0);
            mineActivity.finish();
        } else if (n == R.id.tab2) {
            mineActivity.startActivity(new Intent(mineActivity, DeviceActivity.class));
            mineActivity.overridePendingTransition(0, 0);
            mineActivity.finish();
        } else if (n == R.id.tab3) {
            mineActivity.startActivity(new Intent(mineActivity, AIShopActivity.class));
            mineActivity.overridePendingTransition(0, 0);
            mineActivity.finish();
        } else if (n == R.id.tab4) {
            mineActivity.startActivity(new Intent(mineActivity, MomentActivity.class));
            mineActivity.overridePendingTransition(0, 0);
            mineActivity.finish();
        }
    }
}
