/*
 * Base activity that turns two hardware key codes into local broadcasts: a key-down of 292 pushes
 * "serial_join" and a key-up of 293 pushes "serial_out". Both handlers always pass the event on to
 * the superclass, so subclasses keep normal key handling.
 */
package com.melnovel.melnovel.core.abstracts;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.melnovel.melnovel.core.tools.YLocalBroadcast;

public abstract class AbstractsSerialActivity extends AppCompatActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 串口设备接入时由硬件发出的按键码
            if (keyCode == 292) {
                YLocalBroadcast.push("serial_join");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // 串口设备拔出时由硬件发出的按键码
            if (keyCode == 293) {
                YLocalBroadcast.push("serial_out");
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
