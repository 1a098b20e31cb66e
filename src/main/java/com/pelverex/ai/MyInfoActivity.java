/*
 * Shows identifiers read from App. A missing App or device token closes the page with a toast,
 * while a missing itsid only shows a not-logged-in label. A user id and nickname are derived from
 * prefixes of the device token. Each shown value gets a CopyClickListener built with this
 * activity, the value and an index from 0 to 3. copyToClipboard puts plain text on the system
 * clipboard and confirms it with a toast.
 */
package com.pelverex.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;

public class MyInfoActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX = 0;

    private static final String TAG = "MyInfo";
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        // 返回按钮
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new NavigationClickListener(this, 7));

        TextView tvUserId = findViewById(R.id.tv_userid);
        TextView tvNickname = findViewById(R.id.tv_nickname);
        TextView tvDeviceToken = findViewById(R.id.tv_devicetoken);
        TextView tvItsid = findViewById(R.id.tv_itsid);
        
        // 获取App实例
        App app = App.getInstance();
        // finish alone does not stop onCreate, so the return keeps the code below from running on
        // a null App.
        if (app == null) {
            Log.e(TAG, "App实例为null");
            Toast.makeText(this, "应用初始化失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 从App获取设备令牌
        String deviceToken = app.getDeviceToken();
        // Required because the user id, nickname and token label are all built from it.
        if (deviceToken == null || deviceToken.isEmpty()) {
            Log.e(TAG, "deviceToken为空");
            Toast.makeText(this, "设备令牌获取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 从App获取itsid
        String itsid = app.getItsid();
        if (itsid == null || itsid.isEmpty()) {
            Log.e(TAG, "itsid为空");
            Toast.makeText(this, "用户未登录", Toast.LENGTH_SHORT).show();
            tvItsid.setText("未登录");
            tvItsid.setEnabled(false);
        } else {
            tvItsid.setText(itsid);
            tvItsid.setOnClickListener(new CopyClickListener(this, itsid, 0));
        }
        
        // Only the first four characters of the token are logged, followed by asterisks.
        Log.d(TAG, "当前 deviceToken: " + deviceToken.substring(0, Math.min(4, deviceToken.length())) + "***");
        Log.d(TAG, "当前 itsid: " + itsid);
        
        // 生成用户ID（基于deviceToken）
        String userId = "user_" + deviceToken.substring(0, Math.min(8, deviceToken.length()));
        String nickname = "用户" + deviceToken.substring(0, Math.min(4, deviceToken.length()));
        
        // 设置UI显示
        tvUserId.setText(userId);
        tvNickname.setText(nickname);
        tvDeviceToken.setText(deviceToken);
        
        // 添加点击复制功能（itsid已单独处理）
        tvUserId.setOnClickListener(new CopyClickListener(this, userId, 1));
        tvNickname.setOnClickListener(new CopyClickListener(this, nickname, 2));
        tvDeviceToken.setOnClickListener(new CopyClickListener(this, deviceToken, 3));
    }

    
    
    /**
     * 点击复制到剪贴板
     */
    public final void copyToClipboard(String text, String successMessage) {
        // When the clipboard service is unavailable, nothing is copied and no toast is shown.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
        }
    }

}
