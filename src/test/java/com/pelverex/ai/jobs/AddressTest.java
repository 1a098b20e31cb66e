/*
 * Covers the address book reached from the Mine tab: adding an address with the region picker and
 * its checks, then editing and deleting it, and filling the region from a location fix on the map
 * screen. The first test clears USER_PHONE's addresses on StandInServer first. It then checks each
 * change twice: on screen, by waiting on the list's shown texts, and in the server's
 * shop.addresses map, read under its lock. The map test feeds a BDLocation to the screen's
 * location client and passes the map screen's result back to the add screen by hand.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AddAddressActivity;
import com.pelverex.ai.AddressActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.MapLocationActivity;
import com.baidu.location.BDLocation;
import com.pelverex.ai.R;
import com.pelverex.ai.view.RegionPickerDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

public class AddressTest extends JobTest {

    /** Picks each level's entry in the region picker that the activity shows. */
    static void pickRegion(AddAddressActivity add, String... names) {
        // Finds the picker among the activity's fragments. If there are several, the last one
        // listed wins.
        RegionPickerDialog picker = null;
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof RegionPickerDialog) picker = (RegionPickerDialog) f;
        }
        assertTrue("no region picker", picker != null);
        // Takes one name per level, in order. Each pick replaces the list with the next level.
        for (String name : names) {
            RecyclerView list = picker.getView().findViewById(R.id.rv_region_list);
            shownTexts(list);
            boolean found = false;
            // Only rows currently attached to the RecyclerView are searched, and the loop stops at
            // the first row whose text matches.
            for (int i = 0; i < list.getChildCount() && !found; i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.tv_region_name);
                if (name.contentEquals(row.getText())) {
                    row.performClick();
                    found = true;
                }
            }
            assertTrue("no region " + name, found);
            // Lets the picker load and show the next level before the next name is looked up.
            idle();
        }
    }

    private AddressActivity addressList(AddressActivity list, String expected) throws InterruptedException {
        RecyclerView rows = list.findViewById(R.id.address_list);
        // the server's list, whose rows carry the keys an edit sends (set once it has been applied)
        await(() -> list.requestInFlight && shownTexts(rows).contains(expected), 10000);
        return list;
    }

    @Test
    public void addEditAndDeleteAnAddressFromTheMineTab() throws Exception {
        synchronized (StandInServer.start().lock) {
            // an account with no address yet (earlier tests of this JVM may have left some)
            StandInServer.start().shop.addresses.remove(USER_PHONE);
        }
        DeviceSelectActivity launcher = loggedInLauncher();
        AddressActivity list = fromMine(launcher, R.id.mine_item_address, AddressActivity.class);

        click(list, R.id.add_address_bottom);
        AddAddressActivity add = follow(list, AddAddressActivity.class);
        click(add, R.id.btn_save_address);
        // Saving before a region is picked is refused with a toast.
        assertEquals("请完整选择省/市/区/街道", ShadowToast.getTextOfLatestToast());
        click(add, R.id.ll_region_picker);
        pickRegion(add, "广东省", "深圳市", "南山区", "粤海街道");
        assertEquals("广东省 深圳市 南山区 粤海街道", ((TextView) add.findViewById(R.id.region_text)).getText().toString());
        ((EditText) add.findViewById(R.id.input_detail_address)).setText("科技园路1号");
        ((EditText) add.findViewById(R.id.input_contact_name)).setText("张三");
        click(add, R.id.btn_save_address);
        // The phone number is still empty, so saving is refused again.
        assertEquals("请填写完整的地址信息", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.input_phone_number)).setText("13912345678");
        click(add, R.id.btn_save_address);
        // A successful save finishes the screen, and the toast is read only after that.
        await(add::isFinishing, 10000);
        assertEquals("地址保存成功", ShadowToast.getTextOfLatestToast());

        // Opens a fresh list screen and waits until the server's list shows the new contact.
        list = addressList(launch(AddressActivity.class), "张三");
        RecyclerView rows = list.findViewById(R.id.address_list);
        // The account started empty, so the first row is the one address. Tapping it opens the
        // edit screen filled from that address.
        rows.getChildAt(0).performClick();
        idle();
        AddAddressActivity edit = follow(list, AddAddressActivity.class);
        assertEquals("科技园路1号", ((EditText) edit.findViewById(R.id.input_detail_address)).getText().toString());
        ((EditText) edit.findViewById(R.id.input_contact_name)).setText("李四");
        click(edit, R.id.btn_save_address);
        await(edit::isFinishing, 10000);
        list = addressList(launch(AddressActivity.class), "李四");
        synchronized (StandInServer.start().lock) {
            // There is still one address after the edit, so the save replaced the entry instead of
            // adding one.
            assertEquals(1, StandInServer.start().shop.addresses.get(USER_PHONE).size());
            assertEquals("李四", StandInServer.start().shop.addresses.get(USER_PHONE).get(0).get("username").getAsString());
        }

        rows = list.findViewById(R.id.address_list);
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        idle();
        // The delete button asks for confirmation, and the latest dialog is that prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // A final copy of list is needed for the lambdas below, because list itself is reassigned
        // above.
        AddressActivity shown = list;
        await(() -> shown.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE, 10000);
        await(() -> {
            synchronized (StandInServer.start().lock) {
                // The delete also reaches the server: the account's list there ends up empty.
                return StandInServer.start().shop.addresses.get(USER_PHONE).isEmpty();
            }
        }, 10000);
    }

    @Test
    public void anAddressIsPickedOnTheMapAtTheLocationFix() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher();
        AddressActivity list = fromMine(launcher, R.id.mine_item_address, AddressActivity.class);
        click(list, R.id.add_address_bottom);
        AddAddressActivity add = follow(list, AddAddressActivity.class);
        // Location permission is granted and the GPS provider enabled before the map opens, so the
        // screen can start locating.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // close_button on the add screen opens MapLocationActivity.
        click(add, R.id.close_button);
        MapLocationActivity map = follow(add, MapLocationActivity.class);
        click(map, R.id.confirm_button);
        // With no fix yet, there is no address to confirm.
        assertEquals("请先获取有效地址", ShadowToast.getTextOfLatestToast());

        BDLocation fix = new BDLocation();
        fix.setLatitude(22.54);
        fix.setLongitude(113.95);
        fix.setAddress("中国广东省深圳市南山区粤海街道科技南路", "广东省", "深圳市", "南山区", "粤海街道");
        // Hands the fix straight to the screen's location client, so no GPS reading is needed.
        map.locationClient.setLocation(fix);
        idle();
        // The shown address is the fix's full address without its leading 中国.
        assertEquals("广东省深圳市南山区粤海街道科技南路", ((TextView) map.findViewById(R.id.address_text)).getText().toString());
        click(map, R.id.confirm_button);
        assertTrue(map.isFinishing());
        Intent request = map.getIntent();
        // Robolectric does not deliver activity results by itself. The map's result code and
        // intent are handed to the add screen as the reply to the map's own start intent.
        shadowOf(add).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        idle();
        // The region text is built from the fix's province, city, district and street, joined by
        // spaces.
        assertEquals("广东省 深圳市 南山区 粤海街道", ((TextView) add.findViewById(R.id.region_text)).getText().toString());
    }
}
