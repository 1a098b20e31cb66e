/*
 * "我的"页面：个人资料（未登录时去登录）、消息中心（带未读红点）、客服、关于、地址、订单、售后、检查更新和唤醒词入口。
 * 未读数在回到页面时刷新，同一账号 30 秒内不重复请求；打开消息中心时清零节流时间，回来后立即重查。
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.RequestHelper;
import com.pelverex.ai.util.AppUpdateManager;

public class MineActivity extends AppCompatActivity {
    private static final long UNREAD_CHECK_INTERVAL_MS = 30000L;
    private static final String UNREAD_API = "https://service.example:5001/api/v1/assistant/messages/unread-count";

    public static int unreadCount;
    public static long lastUnreadCheckTime;
    private static String lastUnreadCheckToken;

    public View unreadBadge;
    public AppUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        unreadBadge = findViewById(R.id.mine_unread_badge);
        updateManager = new AppUpdateManager(this);
        int[] items = {R.id.mine_item_messages, R.id.mine_item_service, R.id.mine_item_about, R.id.mine_item_address,
                R.id.mine_item_wait_pay, R.id.mine_item_wait_ship, R.id.mine_item_wait_review, R.id.mine_item_after_sale,
                R.id.mine_item_update, R.id.mine_item_wake_word};
        for (int i = 0; i < items.length; i++) {
            findViewById(items[i]).setOnClickListener(new MineMenuClickListener(this, i));
        }
        findViewById(R.id.mine_item_profile).setOnClickListener(new NavigationClickListener2(this, 1));
        // The bottom bar: this tab is checked first, so only the user's pick reaches the listener.
        RadioGroup navigation = findViewById(R.id.navigation);
        navigation.check(R.id.tab5);
        navigation.setOnCheckedChangeListener(new NavigationListener(this, 4));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadge();
        refreshUnreadCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateManager != null) {
            updateManager.release();
        }
    }

    private void updateBadge() {
        unreadBadge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshUnreadCount() {
        long now = System.currentTimeMillis();
        String token = RelayHttp.getStoredToken(this);
        if (token.isEmpty()) {
            unreadCount = 0;
            updateBadge();
            return;
        }
        if (token.equals(lastUnreadCheckToken) && now - lastUnreadCheckTime < UNREAD_CHECK_INTERVAL_MS) {
            return;
        }
        lastUnreadCheckTime = now;
        lastUnreadCheckToken = token;
        // CallbackDispatcher3 kind 1 reads the counts into a CounterState for DeviceEventDispatcher
        // kind 13, which stores the total in unreadCount and shows the badge (on an error, the badge
        // keeps the last count).
        DeviceEventDispatcher badgeCallback = new DeviceEventDispatcher(this, 13);
        RequestHelper.getJson(UNREAD_API + "?external_user_id=" + token, new CallbackDispatcher3(badgeCallback, 1), badgeCallback);
    }
}
