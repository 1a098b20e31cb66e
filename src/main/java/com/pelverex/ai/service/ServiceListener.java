/*
 * Told when a Bluetooth profile proxy (headset, A2DP...) connects or disconnects.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothProfile;

public interface ServiceListener extends BluetoothProfile.ServiceListener {
}
