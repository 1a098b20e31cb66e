/*
 * BluetoothProfile.ServiceListener whose kind picks the target. Kind 0 is a GattManager that
 * receives A2DP and headset proxies; kind 1 is the speech recognizer class and any other kind is a
 * SpeechRecognitionService. For those two, connecting the headset profile stores the proxy in the
 * target's headsetProxy and logs the first connected headset, and disconnecting clears it, so the
 * target's proxy mirrors the profile's lifetime.
 */
package app.ble;

import android.content.pm.PackageManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.pelverex.ai.service.AzureSpeechRecognizer;
import com.pelverex.ai.service.SpeechRecognitionService;

import java.util.Iterator;

public final class HeadsetProfileListener implements BluetoothProfile.ServiceListener {
    public final Object target;
    public final int kind;

    public HeadsetProfileListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * profile follows BluetoothProfile: 1 is HEADSET and 2 is A2DP; other profiles are ignored.
     */
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        int kind = this.kind;
        GattManager bluetoothHelper;
        switch (kind) {
            case 0:
                bluetoothHelper = (GattManager) this.target;
                if (profile == 2) {
                    BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                    bluetoothHelper.getClass();
                } else if (profile == 1) {
                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    bluetoothHelper.getClass();
                }
                break;
            case 1:
                if (profile == 1) {
                    AzureSpeechRecognizer recognizer = (AzureSpeechRecognizer) this.target;
                    // The proxy is stored before the permission check, so it stays usable even
                    // when device listing is denied.
                    recognizer.headsetProxy = (BluetoothHeadset) proxy;
                    Log.v("AzureSpeechRecognition", "蓝牙Headset Profile已连接");
                    try {
                        // From API 31 listing connected devices needs BLUETOOTH_CONNECT; without
                        // it the method returns quietly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            if (recognizer.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        Iterator<BluetoothDevice> bluetoothDeviceIterator = recognizer.headsetProxy.getConnectedDevices().iterator();
                        BluetoothDevice bluetoothDevice;
                        // Stops at the first device whose state is 2 (STATE_CONNECTED) and logs
                        // it; if none is connected, nothing is logged.
                        do {
                            if (!bluetoothDeviceIterator.hasNext()) {
                                return;
                            }
                            bluetoothDevice = bluetoothDeviceIterator.next();

                        } while (recognizer.headsetProxy.getConnectionState(bluetoothDevice) != 2);
                        Log.v("AzureSpeechRecognition", "检测到已连接的蓝牙耳机: " + bluetoothDevice.getName());
                    } catch (SecurityException e) {
                        Log.w("AzureSpeechRecognition", "获取蓝牙设备列表权限不足: " + e.getMessage());
                    }
                }
                break;
            default:
                if (profile == 1) {
                    SpeechRecognitionService service = (SpeechRecognitionService) this.target;
                    // Same steps as kind 1, applied to the service's own headsetProxy.
                    service.headsetProxy = (BluetoothHeadset) proxy;
                    Log.v("SpeechRecognitionService", "蓝牙Headset Profile已连接");
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            if (service.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        Iterator<BluetoothDevice> bluetoothDeviceIterator = service.headsetProxy.getConnectedDevices().iterator();
                        BluetoothDevice bluetoothDevice;
                        do {
                            if (!bluetoothDeviceIterator.hasNext()) {
                                return;
                            }
                            bluetoothDevice = bluetoothDeviceIterator.next();
                        } while (service.headsetProxy.getConnectionState(bluetoothDevice) != 2);
                        Log.v("SpeechRecognitionService", "检测到已连接的蓝牙耳机: " + bluetoothDevice.getName());
                    } catch (SecurityException e) {
                        Log.w("SpeechRecognitionService", "获取蓝牙设备列表权限不足: " + e.getMessage());
                    }
                }
        }

    }

    @Override
    public void onServiceDisconnected(int profile) {
        int kind = this.kind;
        Object listener = this.target;
        switch (kind) {
            case 0:
                return;
            case 1:
                if (profile == 1) {
                    ((AzureSpeechRecognizer) listener).headsetProxy = null;
                    Log.v("AzureSpeechRecognition", "蓝牙Headset Profile已断开");
                    break;
                }
                break;
            default:
                if (profile == 1) {
                    ((SpeechRecognitionService) listener).headsetProxy = null;
                    Log.v("SpeechRecognitionService", "蓝牙Headset Profile已断开");
                    break;
                }
                break;
        }
    }

    private void handleProfileState(int profile) {}
}
