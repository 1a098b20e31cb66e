package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import org.junit.Test;

public class ShopTest extends JobTest {

    @Test
    public void shopTabOpensTheShopWhichSaysWhenItsServerCantBeReached() throws Exception {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab3);
        AIShopActivity shop = follow(launcher, AIShopActivity.class);
        TextView message = shop.findViewById(R.id.message_text);
        await(() -> "商品加载失败，检查网络后重试".contentEquals(message.getText()), 10000);
        assertEquals(true, launcher.isFinishing());
    }
}
