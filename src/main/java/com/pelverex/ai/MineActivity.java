/*
 * "我的"页面：个人资料（未登录时去登录）、消息中心（带未读红点）、客服、关于、地址、订单、售后、检查更新和唤醒词入口。
 * 未读数在回到页面时刷新，30 秒内不重复请求；打开消息中心时清零节流时间，回来后立即重查。
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.util.AppUpdateManager;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class MineActivity extends AppCompatActivity {
    private static final long UNREAD_CHECK_INTERVAL_MS = 30000L;
    private static final String UNREAD_API = "https://service.example:5001/api/v1/assistant/messages/unread-count";

    public static int unreadCount;
    public static long lastUnreadCheckTime;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadge();
        refreshUnreadCount();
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
        if (now - lastUnreadCheckTime < UNREAD_CHECK_INTERVAL_MS) {
            return;
        }
        lastUnreadCheckTime = now;
        Request request = new Request.Builder().url(UNREAD_API + "?external_user_id=" + token).get().build();
        RelayHttp.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 失败时保留上次的数字，下次回到页面再查
                lastUnreadCheckTime = 0L;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
                    unreadCount = data.optInt("total", data.optInt("unread", 0));
                    runOnUiThread(MineActivity.this::updateBadge);
                } catch (Exception e) {
                    lastUnreadCheckTime = 0L;
                }
            }
        });
    }
}
