package com.pelverex.ai.jobs;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.pelverex.ai.AddAddressActivity;
import com.pelverex.ai.AddressActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.MineActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.view.RegionPickerDialog;

import java.util.List;

import org.junit.Test;

/** The address form's region picker lists the provinces of the bundled region data. */
public class RegionPickerTest extends JobTest {

    @Test
    public void theRegionPickerListsTheProvinces() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab5);
        MineActivity mine = follow(launcher, MineActivity.class);
        click(mine, R.id.mine_item_address);
        AddressActivity addresses = follow(mine, AddressActivity.class);
        click(addresses, R.id.add_address_bottom);
        AddAddressActivity form = follow(addresses, AddAddressActivity.class);
        click(form, R.id.ll_region_picker);
        RegionPickerDialog picker = null;
        for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RegionPickerDialog) picker = (RegionPickerDialog) fragment;
        }
        assertTrue("no region picker", picker != null);
        List<String> shown = shownTexts(picker.regionList);
        assertTrue(shown.toString(), shown.contains("北京市") && shown.contains("广东省"));
    }
}
