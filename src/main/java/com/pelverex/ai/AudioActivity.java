/*
 * Opens a BLE audio screen. It reads BLUETOOTH_CONNECTED from the launching intent, defaulting to
 * false when there are no extras, and passes the value to a new BleAudioFragment as an argument
 * under the same key. It then places the fragment in fragment_container and asks App to attach its
 * draggable component to this activity.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.pelverex.ai.service.App;

import app.audio.ui.BleAudioFragment;

/**
 * 蓝牙音频Activity类
 * 用于承载BleAudioFragment并传递蓝牙连接状态
 */
public class AudioActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("AudioActivity_DEBUG", "AudioActivity.onCreate被调用！！！");
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_audio);

        // 读取蓝牙连接状态
        boolean bluetoothConnected = false;
        // getExtras returns null when the intent carries no extras, hence the check before reading
        // the flag.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bluetoothConnected = extras.getBoolean("BLUETOOTH_CONNECTED", false);
        }

        // 创建并添加BleAudioFragment
            BleAudioFragment bleAudioFragment = new BleAudioFragment();
        
        // 传递蓝牙连接状态给Fragment
        Bundle args = new Bundle();
        args.putBoolean("BLUETOOTH_CONNECTED", bluetoothConnected);
        bleAudioFragment.setArguments(args);
            
FragmentManager fm = getSupportFragmentManager(); fm.beginTransaction().replace(R.id.fragment_container, bleAudioFragment).commit();

        // 激活可拖动组件并附加到当前Activity
        App.getInstance().attachDraggableComponentToActivity(this);
    }
}
