/*
 * Handles taps on the AI earphone screen, with the listener's index picking which action runs on
 * the shared AIEarphoneActivity. Most indices start another feature screen, and the translation
 * and music ones first report usage through HexUtil with the app's itsid and device type. Index 5
 * either opens the system Bluetooth settings or drives a classic Bluetooth connection through the
 * app-wide BluetoothScoManager. A listener is built per button, so each button's index must match
 * the action it should run.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.HexUtil;

/**
 * One instance per button, with the same activity shared by all of them and the index fixed at
 * construction.
 */
public final class AIEarphoneClickListener implements View.OnClickListener {
    public final int index;
    public final AIEarphoneActivity activity;

    public AIEarphoneClickListener(AIEarphoneActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AIEarphoneActivity aIEarphoneActivity = this.activity;
        switch (this.index) {
            case 0:
                // Index 0 replaces this screen with device selection: it starts
                // DeviceSelectActivity with fixed launch flags, then finishes so the earphone
                // screen leaves the back stack.
                int i = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                Intent intent = new Intent(aIEarphoneActivity, DeviceSelectActivity.class);
                intent.setFlags(603979776);
                aIEarphoneActivity.startActivity(intent);
                aIEarphoneActivity.finish();
                return;
            case 1:
                int i2 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                // Index 1 passes straight to the activity's intercom start, with no usage report.
                aIEarphoneActivity.startIntercom();
                return;
            case 2:
                int i3 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                Log.d("AIEarphoneActivity", "启动同声传译功能");
                HexUtil.reportFeatureUsage(App.getInstance().getItsid(), App.getInstance().getDeviceType(), "同声翻译");
                aIEarphoneActivity.startActivity(new Intent(aIEarphoneActivity, SimultaneousInterpretationActivity.class));
                return;
            case 3:
                int i4 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                Log.d("AIEarphoneActivity", "启动对话翻译功能");
                HexUtil.reportFeatureUsage(App.getInstance().getItsid(), App.getInstance().getDeviceType(), "对话翻译");
                aIEarphoneActivity.startActivity(new Intent(aIEarphoneActivity, DialogueTranslationActivity.class));
                return;
            case 4:
                int i5 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                Log.d("AIEarphoneActivity", "启动我的音乐创作功能");
                HexUtil.reportFeatureUsage(App.getInstance().getItsid(), App.getInstance().getDeviceType(), "我的音乐创作");
                aIEarphoneActivity.startActivity(new Intent(aIEarphoneActivity, MusicCreationActivity.class));
                return;
            case 5:
                int i6 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                App instance = App.getInstance();
                String aiEarphoneMac = instance.getAiEarphoneMac();
                // Index 5 reads the stored earphone MAC and the app-wide Bluetooth manager from
                // App, and needs both before it tries a direct connection.
                BluetoothScoManager systemBluetoothManager = instance.getSystemBluetoothManager();
                // Without a known earphone, fall back to the system Bluetooth settings
                if (aiEarphoneMac == null || aiEarphoneMac.isEmpty() || systemBluetoothManager == null) {
                    try {
                        aIEarphoneActivity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                        return;
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("打开蓝牙设置失败: "), "AIEarphoneActivity");
                        Toast.makeText(aIEarphoneActivity, "请手动打开系统蓝牙设置连接耳机", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The connection state is refreshed before audioConnected is read, so the check uses
                // the current link state and not a stale one.
                systemBluetoothManager.refreshConnectionState();
                if (systemBluetoothManager.audioConnected) {
                    aIEarphoneActivity.refreshConnectionState();
                    Toast.makeText(aIEarphoneActivity, "经典蓝牙已连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The target MAC is stored on the activity before the connect call, so the poll
                // that follows knows which device to expect.
                aIEarphoneActivity.earphoneMac = aiEarphoneMac;
                systemBluetoothManager.connectDevice(aiEarphoneMac);
                Toast.makeText(aIEarphoneActivity, "正在尝试连接耳机经典蓝牙...", Toast.LENGTH_SHORT).show();
                aIEarphoneActivity.schedulePoll();
                return;
            case 6:
                int i7 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                aIEarphoneActivity.startActivity(new Intent(aIEarphoneActivity, FriendListActivity.class));
                return;
            // Any index outside 0 to 6 lands here and opens the instruction list, with a fixed
            // URL-encoded key passed as the extra that picks its content.
            default:
                int i8 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                Intent intent2 = new Intent(aIEarphoneActivity, InstructionListActivity.class);
                intent2.putExtra("extra_keyvalue", "AI%E8%80%B3%E6%9C%BA");
                aIEarphoneActivity.startActivity(intent2);
                return;
        }
    }
}
