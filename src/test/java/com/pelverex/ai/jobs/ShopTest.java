package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShopTest extends JobTest {

    @Test
    public void shopTabShowsTheProductsAndBannersOfTheShop() throws Exception {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab3);
        AIShopActivity shop = follow(launcher, AIShopActivity.class);
        await(() -> shop.productList.size() == 3 && shop.bannerItems.size() == 2, 10000);
        List<String> shown = new ArrayList<>(shownTexts((RecyclerView) shop.findViewById(R.id.top_recycler_view)));
        shown.addAll(shownTexts((RecyclerView) shop.findViewById(R.id.bottom_recycler_view)));
        assertTrue(shown.toString(), shown.contains("AI眼镜 标准版") && shown.contains("蓝牙耳机") && shown.contains("¥59.00"));
        assertEquals(true, launcher.isFinishing());
    }
}
