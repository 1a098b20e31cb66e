/*
 * Runs a single queued GATT characteristic write for BleConnectionManager. Kind 0 checks the
 * connection, the permission and the characteristic's write properties, then issues the write. On
 * every failure it reports the failure through notifyError and dispatchWriteResult(false), then
 * calls completeOperation(). Any other kind sends a write without response and always calls
 * completeOperation() straight away, whatever the outcome.
 */
package com.pelverex.ai.service;

import android.content.pm.PackageManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import compat.PermissionHelper;

/**
 * 写入操作包装类
 */
public final class CharacteristicWriteTask implements Runnable {
    // 0：按特征值属性写入；其他：无响应写入
    public final int kind;
    public final BleConnectionManager manager;
    public final BluetoothGattCharacteristic characteristic;
    /**
     * The payload bytes, given to setValue just before the write.
     */
    public final byte[] value;

    public CharacteristicWriteTask(BleConnectionManager bleConnectionManager, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int kind) {
        this.kind = kind;
        this.manager = bleConnectionManager;
        this.characteristic = bluetoothGattCharacteristic;
        this.value = value;
    }

    @Override
    public final void run() {
        Boolean flag;
        switch (this.kind) {
            case 0:
                BluetoothGatt bluetoothGatt = this.manager.gatt;
                BluetoothGattCharacteristic bluetoothGattCharacteristic = this.characteristic;
                BleConnectionManager bleConnectionManager = this.manager;
                if (bluetoothGatt == null) {
                    bleConnectionManager.notifyError("GATT连接为空");
                    bleConnectionManager.dispatchWriteResult(bluetoothGattCharacteristic, false);
                    bleConnectionManager.completeOperation();
                    return;
                }
                // From API 31 the BLUETOOTH_CONNECT runtime permission is required; a result other
                // than 0 (PERMISSION_GRANTED) aborts the write before the GATT is touched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionHelper.checkSelfPermission(bleConnectionManager.app, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    bleConnectionManager.notifyError("缺少BLUETOOTH_CONNECT权限，无法写入特征值");
                    bleConnectionManager.dispatchWriteResult(bluetoothGattCharacteristic, false);
                    bleConnectionManager.completeOperation();
                    return;
                }
                int properties = bluetoothGattCharacteristic.getProperties();
                // Bit 8 is PROPERTY_WRITE and bit 4 is PROPERTY_WRITE_NO_RESPONSE. For example,
                // properties 0x0C sets both flags and WRITE wins, while 0x04 selects no-response
                // only.
                if ((properties & 8) != 0) {
                    flag = Boolean.TRUE;
                } else {
                    flag = null;
                }
                boolean supportsWrite = flag != null ? flag.booleanValue() : false;
                if ((properties & 4) != 0) {
                    flag = Boolean.TRUE;
                } else {
                    flag = null;
                }
                boolean supportsWriteNoResponse = flag != null ? flag.booleanValue() : false;
                // Properties with neither bit set, such as a read-only 0x02, are rejected without
                // writing.
                if (!supportsWrite && !supportsWriteNoResponse) {
                    bleConnectionManager.notifyError("特征值不支持WRITE或WRITE_NO_RESPONSE操作");
                    bleConnectionManager.dispatchWriteResult(bluetoothGattCharacteristic, false);
                    bleConnectionManager.completeOperation();
                    return;
                }
                bluetoothGattCharacteristic.setValue(this.value);
                // Write type 2 is the default type with acknowledgement. It is preferred whenever
                // it is supported, and type 1 (no response) is used only as a fallback.
                if (supportsWrite) {
                    bluetoothGattCharacteristic.setWriteType(2);
                    Log.d("BLEConnectionManager", "使用WRITE类型");
                } else if (supportsWriteNoResponse) {
                    bluetoothGattCharacteristic.setWriteType(1);
                    Log.d("BLEConnectionManager", "使用WRITE_NO_RESPONSE类型");
                }
                boolean written;
                try {
                    // SecurityException is handled separately because the permission can be
                    // revoked between the check and the call.
                    written = bleConnectionManager.gatt.writeCharacteristic(bluetoothGattCharacteristic);
                } catch (SecurityException e) {
                    bleConnectionManager.notifyError("写入特征值时无权限: " + e.getMessage());
                    bleConnectionManager.dispatchWriteResult(bluetoothGattCharacteristic, false);
                    bleConnectionManager.completeOperation();
                    return;
                }
                // When the request is accepted, this task neither reports a result nor calls
                // completeOperation(); the operation is left open.
                if (written) {
                    Log.d("BLEConnectionManager", "写入请求已发出");
                    return;
                }
                // A false return means the stack refused the request. The log message suggests
                // another GATT operation is still in flight.
                Log.e("BLEConnectionManager", "写入请求发送失败，可能另一个操作正在进行");
                bleConnectionManager.notifyError("写入请求发送失败");
                bleConnectionManager.dispatchWriteResult(bluetoothGattCharacteristic, false);
                bleConnectionManager.completeOperation();
                return;
            // This path does not check permissions and never calls dispatchWriteResult; the
            // success flag is only logged.
            default:
                BluetoothGattCharacteristic target = this.characteristic;
                byte[] data = this.value;
                BleConnectionManager owner = this.manager;
                // A null GATT only completes the operation, with no error reported.
                if (owner.gatt == null) {
                    owner.completeOperation();
                    return;
                }
                try {
                    target.setValue(data);
                    target.setWriteType(1);
                    boolean sent = owner.gatt.writeCharacteristic(target);
                    StringBuilder sb = new StringBuilder("无响应写入请求已发出: ");
                    sb.append(sent ? "成功" : "失败");
                    Log.d("BLEConnectionManager", sb.toString());
                } catch (SecurityException e) {
                    Log.w("BLEConnectionManager", "无响应写入权限异常: " + e.getMessage());
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("无响应写入异常: "), "BLEConnectionManager");
                }
                // Reached after a sent write, a refused write or a caught exception alike, so the
                // operation is always released.
                owner.completeOperation();
                return;
        }
    }
}
