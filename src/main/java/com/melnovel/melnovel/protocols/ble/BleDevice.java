/*
 * Represents one BLE peripheral: it resolves the BluetoothDevice from a scan result or a MAC
 * address, lazily opens a GATT connection whose callbacks go to gattCallback, and queues outgoing
 * bytes as GattOperationTask chunks on the inherited queue. Each send splits the payload into
 * packetSize pieces and arms the shared timeoutTask before enqueueing. Every state change through
 * setState cancels that timeout and broadcasts the link status via Notify. The characteristic
 * field must be set before writeToFlag can write anything. disConnect clears the queue and drops
 * gatt, so the next getGatt call opens a fresh connection.
 */
package com.melnovel.melnovel.protocols.ble;

import cmd.CmdCallback;
import app.dispatch.TaskRunner;
import util.AddressManager;
import util.AttrUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.google.gson.annotations.JsonAdapter;
import com.melnovel.melnovel.Devices;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.DeviceProcess;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.AdvertisementData;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.BleDeviceTypeAdapter;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.CancelableTask;
import com.melnovel.melnovel.core.tools.ConsumerGuard;
import com.melnovel.melnovel.core.tools.CoreConfig;

import device.ble2.BleConnection;
import device.ble2.BleScanner;
import device.ble2.GattOperationTask;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * 设备对象
 */
@JsonAdapter(BleDeviceTypeAdapter.class)
@SuppressLint({"MissingPermission"})
public class BleDevice extends Device {
    // 广播数据
    public AdvertisementData advertisementData;
    // The MAC constructor throws when it cannot resolve a device; getGatt, getMac and getModel
    // all dereference it.
    public BluetoothDevice device;
    // Created lazily by getGatt and cleared by disConnect; volatile so the null written on one
    // thread is visible to others.
    public volatile BluetoothGatt gatt; // 蓝牙操作引擎
    public ProtocolType protocolType = ProtocolType.ble;
    public final BleConnection gattCallback = new BleConnection(this);//连接代理处理指令
    // Target of writeToFlag; while it is null, that method returns without writing.
    public BluetoothGattCharacteristic characteristic;//当前链接的操作特征
    // Chunk size for splitting outgoing payloads; 20 bytes fits the default 23-byte ATT MTU minus
    // its 3-byte header.
    public int packetSize = 20;//写入分包长度
    public final ConsumerGuard consumerGuard = new ConsumerGuard(new AttrUtils());
    // One timeout slot per device: each send resets it before posting timeoutJob, so a newer send
    // replaces an older pending timeout.
    public final CancelableTask timeoutTask = new CancelableTask();
    public final Runnable timeoutJob = new TaskRunner(this, 3);
    // Ignores both arguments and only restarts scanning on the shared scanner.
    public static void tick(Integer first, Integer second) {
        BleScanner.instance.startScan2();
    }

    public String localName; // 广播名称缓存

    public BleDevice(BluetoothDevice device, AdvertisementData advertisementData) {
        this.device = device;
        this.advertisementData = advertisementData;
    }

    public BleDevice(String mac, String broadcastName, AdvertisementData advertisementData) throws IOException {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            int level = CoreConfig.logLevel;
            boolean bool = Melnovel.getSingle().logConfig.open;
        }
        this.advertisementData = advertisementData;
        // Reuses the BluetoothDevice of an already registered device with the same MAC, so both
        // objects address the same peripheral without a new adapter lookup.
        BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(mac);
        if (bleDevice != null) {
            BluetoothDevice bluetoothDevice = bleDevice.device;
            if (bluetoothDevice != null) {
                this.device = bluetoothDevice;
                return;
            }
        }
        try {
            // On API 33 and above the lookup goes through AddressManager with the scanner's
            // adapter; older versions use the default adapter. Any exception is passed on as an
            // IOException, which the JSON reader that builds devices from a MAC already throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.device = AddressManager.getRemoteDevice(BleScanner.instance.getBluetoothManager().getAdapter(), mac);
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                this.device = bluetoothAdapter.getRemoteDevice(mac);
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
            int level = CoreConfig.logLevel;
            boolean bool = Melnovel.getSingle().logConfig.open;
            throw new IOException("No device for " + mac, exception);
        }
    }

    // Compares string forms, so a Cmd matches when its id's toString equals the UUID text.
    public static boolean matches(UUID uuid, Cmd cmd) {
        return cmd.id.toString().equals(uuid.toString());
    }

    /**
     * 通知无响应
     */
    public final void notifyNoResponse() {
        // Emits an error event with an empty payload, so listeners see a missing reply as
        // deviceData of type error with noRes.
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.deviceData, new NotifyResp.BleNotifyData(this, new byte[0], CmdType.error, ErrorObj.noRes)));
        int level = CoreConfig.logLevel;
        boolean bool = Melnovel.getSingle().logConfig.open;
    }

    /**
     * 向可写的特征写入数据
     */
    public static void writeToFlag(BleDevice bleDevice, byte[] bytes) {
        BluetoothGatt bluetoothGatt = bleDevice.getGatt();
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bleDevice.characteristic;
        if (bluetoothGatt == null || bluetoothGattCharacteristic == null)
            return;
        // 根据特征属性选择写入方式
        int i = -1;
        // Picks the write type from the properties, preferring write-without-response (property
        // 0x4, type 1), then write with response (0x8, type 2), then signed write (0x40, type 4).
        // With none of these bits set, the bytes are dropped.
        int j = bluetoothGattCharacteristic.getProperties();
        if ((j & 0x4) != 0) {
            i = 1;
        } else if ((j & 0x8) != 0) {
            i = 2;
        } else if ((
                j & 0x40) != 0) {
            i = 4;
        }
        if (i >= 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AddressManager.writeCharacteristic(bluetoothGatt, bluetoothGattCharacteristic, bytes, i);
                String str = ByteTool.bytesToHex(bytes);
                int level = CoreConfig.logLevel;
                boolean bool = Melnovel.getSingle().logConfig.open;
            } else {
                bluetoothGattCharacteristic.setWriteType(i);
                bluetoothGattCharacteristic.setValue(bytes);
                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                String str = ByteTool.bytesToHex(bytes);
                int level = CoreConfig.logLevel;
                boolean bool = Melnovel.getSingle().logConfig.open;
            }
    }

    public void connect() {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        int level = CoreConfig.logLevel;
        boolean open = Melnovel.getSingle().logConfig.open;
        // Records the connect attempt time in whole seconds.
        resetTime(System.currentTimeMillis() / 1000L);
        try {
            // getGatt opens the connection on first use; connect() then re-requests it on the
            // existing gatt, and a false result is only logged.
            if (!getGatt().connect()) {
                String modelString = getModel();
                String info = getGatt().toString();
                boolean bool = Melnovel.getSingle().logConfig.open;
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
            boolean bool = Melnovel.getSingle().logConfig.open;
        }
    }

    public void disConnect() {
        // Pending chunks are dropped first so no queued task writes to a gatt being closed;
        // setState(0) then reports unlink and cancels the timeout.
        queue.clearQueue();
        setState((short) 0);
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        int level = CoreConfig.logLevel;
        boolean open = Melnovel.getSingle().logConfig.open;
        try {
            // The GATT cache is refreshed before close so the next connection rediscovers
            // services.
            refreshGatt();
            if (this.gatt != null) {
                this.gatt.disconnect();
                this.gatt.close();
                // Nulling the field makes the next getGatt open a new connection instead of
                // reusing the closed one.
                this.gatt = null;
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
            boolean bool = Melnovel.getSingle().logConfig.open;
        }
    }

    public BluetoothGatt getGatt() {
        if (gatt == null) {
            // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE
            // forces LE even for dual-mode devices.
            gatt = device.connectGatt(Melnovel.getSingle().getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        return gatt;
    }

    public String getMac() {
        // Uppercased so the address has one fixed letter case regardless of the adapter's format.
        return this.device.getAddress().toUpperCase();
    }

    @Override
    @SuppressLint("MissingPermission")
    public String getModel() {
        // Cached after the first non-null result: the advertised local name wins, otherwise the
        // device name is used and copied back into advertisementData. If both are null, null is
        // returned and the lookup repeats on the next call.
        if (localName == null) {
            if (advertisementData.getkCBAdvDataLocalName() != null) {
                localName = advertisementData.getkCBAdvDataLocalName();
            } else if (device.getName() != null) {
                localName = device.getName();
                advertisementData.setkCBAdvDataLocalName(localName);
            }
        }
        return localName;
    }

    /**
     * 发送数据
     *
     * @param sign     待发送的数据
     * @param needSign 是否需要签名
     */
    @Override
    @SuppressLint("MissingPermission")
    public void send(byte[] sign, boolean needSign) {
        try {
            byte[] payload = sign;
            // The signer runs only when the caller asks for it and the platform has signing
            // enabled; otherwise the raw bytes go out.
            if (needSign && getPlatform().getCheckSign().isEnabled()) {
                payload = getPlatform().getCheckSign().sign(sign);
            }
            List<byte[]> item = ByteTool.splitWithLength(payload, packetSize);
            // Adds one second per 50 chunks on top of three seconds: 10 chunks give 3000 ms, and
            // 120 chunks give (2 + 3) * 1000 = 5000 ms.
            final long timeOut = (item.size() / 50 + 3) * 1000L;
            // 启动timeOut
            timeoutTask.stop();
            timeoutTask.task = timeoutJob;
            timeoutTask.handler.postDelayed(timeoutJob, timeOut);
            for (byte[] item2 : item) {
                // Each chunk becomes a separate GattOperationTask built with 0; the
                // service-specific send below uses 1 instead.
                queue.enqueue(new GattOperationTask(this, item2, 0));
            }
        } catch (Exception e) {
            // On failure the armed timeout is cancelled and listeners receive writeFail with the
            // original unsigned bytes.
            timeoutTask.stop();
            // 通知写指令失败
            Notify.getSingle().onNext(new NotifyResp<>(NotifyType.deviceData,
                new NotifyResp.BleNotifyData(this, sign, CmdType.error, ErrorObj.writeFail)));
            e.getLocalizedMessage();
            int level = CoreConfig.logLevel;
            boolean bool = Melnovel.getSingle().logConfig.open;
        }
    }

    /**
     * 按指令ID查找指令并发送
     */
    @Override
    public void send(Check check, UUID otaName, ParmsModel parm) {
        // Takes the first command in the check whose id matches otaName; with no match nothing is
        // sent.
        Cmd cmd1 = check.getCmds().stream().filter(item -> matches(otaName, item))
            .findFirst().orElse(null);
        if (cmd1 == null) {
            int level = CoreConfig.logLevel;
            boolean bool = Melnovel.getSingle().logConfig.open;
            return;
        }
        // A command with a customAction sends its own bytes built from parm; otherwise its
        // unsigned bytes go through the signing send.
        if (cmd1.customAction != null) {
            cmd1.customAction.send(this, parm);
        } else {
            send(cmd1.unsign, true);
        }
    }

    /**
     * 按指定服务和特征发送数据
     */
    @SuppressLint("MissingPermission")
    public void send(UUID serviceUUID, UUID characteristicUUID, byte[] sign, CmdCallback addition) {
        String str2 = ByteTool.bytesToHex(sign);
        int level = CoreConfig.logLevel;
        boolean bool = Melnovel.getSingle().logConfig.open;
        if (getGatt() == null) {
            return;
        }
        BluetoothGattService service = getGatt().getService(serviceUUID);
        if (service == null) {
            return;
        }
        characteristic = service.getCharacteristic(characteristicUUID);
        List<byte[]> item = ByteTool.splitWithLength(sign, packetSize);
        // Same timeout rule as the signing send, but these bytes are never signed.
        final long timeOut = (item.size() / 50 + 3) * 1000L;
        // 启动timeOut
        timeoutTask.stop();
        timeoutTask.task = timeoutJob;
        timeoutTask.handler.postDelayed(timeoutJob, timeOut);
        try {
            for (byte[] item2 : item) {
                queue.enqueue(new GattOperationTask(this, item2, 1));
            }
        } catch (Exception exception) {
            timeoutTask.stop();
            // 通知写指令失败
            Notify.getSingle().onNext(new NotifyResp<>(NotifyType.deviceData,
                new NotifyResp.BleNotifyData(this, sign, CmdType.error, ErrorObj.writeFail)));
            boolean bool1 = Melnovel.getSingle().logConfig.open;
        }
    }

    /**
     * 通过反射调用隐藏的 refresh 方法清除 GATT 缓存
     */
    public final void refreshGatt() {
        if (gatt == null) {
            return;
        }
        try {
            // refresh is a hidden BluetoothGatt method, so it is found by reflection; if it is
            // absent, getMethod throws and the catch ends the call.
            Method method = BluetoothGatt.class.getMethod("refresh");
            if (method == null) {
                return;
            }
            method.invoke(gatt);
        } catch (Exception e) {
            int level = CoreConfig.logLevel;
            boolean bool = Melnovel.getSingle().logConfig.open;
        }
    }

    @Override
    public void setState(short state) {
        super.setState(state);
        // Maps 2 to rwIsOk, 1 to linked, and any other value, including 0 from disConnect, to
        // unlink.
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.deviceLink,
            new NotifyResp.BleLink(this,
                (state == 2) ? DeviceProcess.rwIsOk : ((state == 1) ? DeviceProcess.linked : DeviceProcess.unlink))));
        Devices.getSingle().notifyBindDevices();
        // Every state change, including a successful link, cancels a pending write timeout.
        timeoutTask.stop();
    }
}
