/*
 * Checks the bottom bar's moves between MineActivity, AIShopActivity, DeviceActivity and the
 * DeviceSelectActivity home, and that each entry of the Mine hub opens its screen. mine() reaches
 * the hub from the launcher's tab5. eachHubEntryOpensItsScreen pairs two parallel arrays by index.
 * For every screen it opens, ScreenSweepTest.controlsWithoutWord must report no control that lacks
 * a word.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.AboutUsActivity;
import com.pelverex.ai.AddressActivity;
import com.pelverex.ai.AfterSaleActivity;
import com.pelverex.ai.CustomerServiceActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.MineActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.VoiceWakeWordActivity;
import com.pelverex.ai.WaitPayOrderActivity;
import com.pelverex.ai.WaitReviewActivity;
import com.pelverex.ai.WaitShipActivity;

import java.util.ArrayList;

import org.junit.Test;

/** The bottom bar between home, device, shop and mine, and the entries of the "我的" hub. */
public class MineHubTest extends JobTest {

    private MineActivity mine() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab5);
        return follow(launcher, MineActivity.class);
    }

    @Test
    public void theBottomBarLeadsFromMineToShopDeviceAndHome() {
        MineActivity mine = mine();
        click(mine, R.id.tab3);
        // Leaving Mine, Shop or the second Mine through the bar finishes the screen that is left;
        // the move from Device to Mine is not checked for this.
        assertTrue(mine.isFinishing());
        AIShopActivity shop = follow(mine, AIShopActivity.class);
        click(shop, R.id.tab2);
        assertTrue(shop.isFinishing());
        DeviceActivity device = follow(shop, DeviceActivity.class);
        click(device, R.id.tab5);
        MineActivity mineAgain = follow(device, MineActivity.class);
        click(mineAgain, R.id.tab1);
        assertTrue(mineAgain.isFinishing());
        follow(mineAgain, DeviceSelectActivity.class);
    }

    @Test
    public void eachHubEntryOpensItsScreen() {
        MineActivity mine = mine();
        // items and screens are matched by index, so both must keep the same length and order; no
        // one is logged in, so the messages row leads to LoginActivity.
        int[] items = {R.id.mine_item_messages, R.id.mine_item_service, R.id.mine_item_about, R.id.mine_item_address,
                R.id.mine_item_wait_pay, R.id.mine_item_wait_ship, R.id.mine_item_wait_review, R.id.mine_item_after_sale,
                R.id.mine_item_wake_word};
        Class<?>[] screens = {LoginActivity.class, CustomerServiceActivity.class, AboutUsActivity.class, AddressActivity.class,
                WaitPayOrderActivity.class, WaitShipActivity.class, WaitReviewActivity.class, AfterSaleActivity.class,
                VoiceWakeWordActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(mine, items[i]);
            @SuppressWarnings("unchecked")
            Activity screen = follow(mine, (Class<Activity>) screens[i]);
            // The failure message names the screen; an empty list means every control on it has a
            // word.
            assertEquals(screens[i].getSimpleName(), new ArrayList<String>(),
                    ScreenSweepTest.controlsWithoutWord(screen.getWindow().getDecorView(), new ArrayList<>()));
        }
    }
}
