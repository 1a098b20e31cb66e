/*
 * Builds the Welland platform as the singleton engine and links Melnovel's BLE events to ICBleBridge.
 * The constructor runs in order: the command list, the add and remove callbacks, bleInterface, a
 * configuration with a single fat-scale descriptor, the bridge installed on DeviceManager.getInstance(), the current
 * user applied, and finally InitTask posted on WorkerHolder. At runtime bleInterface receives GATT
 * events from Melnovel and forwards them to the bridge's delegate, either directly or as posted
 * tasks. A connection change also adds or removes the device, and the callbacks of that step bind
 * or clear ICBleBridge.bleDevice. All these paths share the single bridge from getBridge.
 */
package com.melnovel.melnovel.platforms.welland;

import icinfo.BleDevice2;
import icinfo.UserProfile2;

import icdevice.AddDeviceCallback;
import icdevice.DeviceCommunicationType;
import icdevice.DeviceConnectState;
import icdevice.DeviceDescriptor;
import icdevice.DeviceType;
import icdevice.RemoveDeviceCallback;
import icdevice.RulerUnit;

import cn.galvilio.icdevicemanager.BleDelegate;
import app.ble.handler.BleHandler;
import app.ble.handler.BleUploadTask;

import listeners.ResponseListener;
import inittasks.InitTask;
import app.dispatch2.TaggedHolder;
import callbacks.ResultTask;
import app.logging.LogUtil;

import actions.CmdSender;
import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.galvilio.icdevicemanager.DeviceManager;

import com.melnovel.melnovel.Devices;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.core.configs.User;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.service.WorkerHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import sytafen.retrofit2.MultiCallbackHolder;

public class PlatformWl extends Platforms {
    /**
     * Holds the last profile built by applyUser. It is assigned only after the task carrying that
     * profile has been posted.
     */
    public UserProfile2 userProfile;
    /**
     * Filled lazily by getBridge; every path in this class uses this one instance.
     */
    public ICBleBridge bridgeCache;
    /**
     * Holds only the start command, whose sender does nothing but make sure the bridge exists.
     */
    public final List<Cmd> cmds;
    public final ble.BleInterface bleInterface;
    /**
     * Binds the bridge to the Melnovel device with the same MAC once an add completes. An unknown MAC
     * keeps the previous binding.
     */
    public final AddDeviceCallback addDeviceCallback;
    public final RemoveDeviceCallback removeDeviceCallback;

    /**
     * Converts the Melnovel user into a profile with centimetre ruler units. The weight is truncated
     * by intValue (70.8 becomes 70). A sex of 1 maps to 2 and any other value maps to 3. age,
     * weight, height and sex must be non-null.
     */
    public void applyUser(User currentUser) {
        UserProfile2 profile = new UserProfile2();
        profile.rulerUnit = RulerUnit.ICRulerUnitCM;
        profile.age = currentUser.age;
        profile.weight = currentUser.weight.intValue();
        profile.height = currentUser.height;
        profile.sex = currentUser.sex.intValue()==1? 2 : 3;
        DeviceManager manager = DeviceManager.getInstance();
        // Integer.valueOf(1) returns the cached boxed instance, so all the synchronized blocks in
        // this class lock the same monitor.
        synchronized (Integer.valueOf(1)) {
            WorkerHolder.getInstance().post(new ResponseListener(manager, 4, profile));
        }
        userProfile = profile;
    }

    // =============================================================== 单例模式一些处理
    public static final PlatformWl engine = new PlatformWl(); // 唯一的对象处理 单例模式

    @Override
    public ble.BleInterface getBleInterface() {
        return bleInterface;
    }

    // ============================================================== 设备ID 汇总
    @Override
    public ServiceUdid getServiceUdid() {
        return null;
    }

    // ============================================================== 名称标示项
    @Override
    public String sortName() { return "Wl"; }

    // 核心方法 ================================================== 业务方法一些特殊处理
    public ICBleBridge getBridge() {
        if (bridgeCache == null) bridgeCache = new ICBleBridge(Melnovel.getSingle().getContext());
        return bridgeCache;
    }

    // ================================================================== 业务数据
    // 解码协议
    @Override
    public DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] bArr) {
        return null;
    }
    @Override
    public CheckSign getCheckSign() { return null; }

    private PlatformWl() {
        // 支持的命令
        cmds = Arrays.asList(
                new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "重新测算", new CmdSender() {
                    @Override
                    public void send(Device bleDevice, ParmsModel parmsModel) {
                        // 只确保桥接对象已创建
                        getBridge();
                    }
                })
        );

        // addDeviceCallBackCode is only read for its name; the device is bound whatever the code
        // is.
        addDeviceCallback = (bd, addDeviceCallBackCode) -> {
            addDeviceCallBackCode.name();
            int level = CoreConfig.logLevel;
            boolean open = Melnovel.getSingle().logConfig.open;
            BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(bd.macAddress);
            if(bleDevice==null) return;
            getBridge().bleDevice = bleDevice;
        };
        // Any completed removal clears the binding, whichever device it was for.
        removeDeviceCallback = (bd, code) -> getBridge().bleDevice = null;
        bleInterface = new ble.BleInterface() {
            @Override
            public boolean isAutoReconnect() { return true; }

            // A connect adds the device and a disconnect removes it. Either way the MAC must have
            // 12 characters once colons are stripped. "AA:BB:CC:DD:EE:FF" gives 12 and is
            // accepted. A null MAC becomes "" and is rejected, and the callback is then handed to
            // DeviceManager.post with code 14 for an add or 15 for a remove. After that, the current state is
            // always posted as task 21, and the method always returns false.
            @Override
            public boolean onConnectStateChanged(BleDevice bleDevice, boolean isConnected) {
                BleDevice2 bd = new BleDevice2();bd.macAddress = bleDevice.getMac();

                if(isConnected) {
                    DeviceManager manager = DeviceManager.getInstance();
                    AddDeviceCallback callback = addDeviceCallback;
                    synchronized (Integer.valueOf(1)) {
                        String mac = bd.macAddress;
                        // MAC 去掉冒号后必须是 12 位
                        if ((mac == null ? "" : mac).replace(":", "").length() != 12) {
                            LogUtil.logDebug("ICDMGR", "add device failed, no mac");
                            DeviceManager.post(new MultiCallbackHolder(callback, 14, bd));
                        } else {
                            ArrayList<BleDevice2> list = new ArrayList<>();
                            list.add(bd);
                            manager.addDevices(list, callback);
                        }
                    }
                } else {
                    DeviceManager manager = DeviceManager.getInstance();
                    RemoveDeviceCallback callback = removeDeviceCallback;
                    synchronized (Integer.valueOf(1)) {
                        String mac = bd.macAddress;
                        if ((mac == null ? "" : mac).replace(":", "").length() != 12) {
                            LogUtil.logDebug("ICDMGR", "remove device failed, no mac");
                            DeviceManager.post(new MultiCallbackHolder(callback, 15, bd));
                        } else {
                            ArrayList<BleDevice2> list = new ArrayList<>();
                            list.add(bd);
                            manager.removeDevices(list, callback);
                        }
                    }
                }

                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                // Uses the same rule as ICBleBridge.connnect: a nonzero state means connected.
                DeviceConnectState state = bleDevice.getState()!=0? DeviceConnectState.ICDeviceConnectStateConnected: DeviceConnectState.ICDeviceConnectStateDisconnected;
                WorkerHolder.getInstance().post(new WorkerHolder(21, (BleDelegate) bridge, bleDevice.getMac(), state));
                return false;
            }

            private static String uuidToString(UUID uuid) {
                return uuid.toString();
            }

            // Answers the discoverServices call the bridge made. The UUIDs are turned into strings
            // and posted with the MAC in a BleUploadTask.
            @Override
            public void onServices(BleDevice bleDevice, List uuidList) {
                List<String> uuids = (List<String>) uuidList.stream() // List<UUID> -> List<String>
                        .map(uuid -> uuidToString((UUID) uuid)) // UUID -> String
                        .collect(Collectors.toList()); // 收集到 List<String>

                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                WorkerHolder.getInstance().post(new BleUploadTask((BleHandler) bridge, bleDevice.getMac(), uuids));
            }

            // Forwards synchronously, with no worker task. This path delivers both notifications
            // and the value of a successful readData.
            @Override
            public void onData(BleDevice bleDevice, UUID serviceId, UUID charId, byte[] data) {
                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                ((BleDelegate) bridge).onDataReceived(bleDevice.getMac(), serviceId.toString(), charId.toString(),data);
            }

            @Override
            public void onNotify(BleDevice bleDevice, UUID serviceId, UUID charId, boolean enable) {
                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                ((BleDelegate) bridge).onNotifyChanged(bleDevice.getMac(), serviceId.toString(), charId.toString(),enable);
            }

            // Fetches the delegate and MAC but forwards nothing to the SDK.
            @Override
            public void onEnabled(BleDevice bleDevice, UUID charId, boolean isChanged) {
                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                bleDevice.getMac();
                charId.toString();
            }

            // Reports the granted MTU to the delegate as a TaggedHolder with code 14.
            @Override
            public void onMtu(BleDevice bleDevice, int mtu) {
                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                WorkerHolder.getInstance().post(new TaggedHolder(mtu, 14, (BleDelegate) bridge, bleDevice.getMac(), false));
            }

            // Forwards the RSSI and its success flag as a ResultTask with code 5.
            @Override
            public void onRssi(BleDevice bleDevice, int rssi, boolean isSuccess) {
                cn.galvilio.icdevicemanager.a_2 bridge = getBridge().getBleDelegate();
                WorkerHolder.getInstance().post(new ResultTask(rssi, 5, (BleHandler) bridge, bleDevice.getMac(), isSuccess));
            }
        };

        // The descriptor map is keyed by the descriptor's channel and holds this single fat-scale
        // descriptor. Melnovel's context is attached before the configuration is posted.
        MultiCallbackHolder config = new MultiCallbackHolder(1);
        HashMap map = new HashMap<>();
        config.b = map;
        DeviceDescriptor descriptor = new DeviceDescriptor();
        descriptor.deviceType = DeviceType.ICDeviceTypeFatScale;
        descriptor.communicationType = DeviceCommunicationType.ICDeviceCommunicationTypeConnect;
        descriptor.sequence = 9;
        descriptor.channel = 14623;
        map.put(descriptor.channel, descriptor);
        config.c = Melnovel.getSingle().getContext();

        // The bridge is installed and the user profile posted before InitTask is queued, so both
        // are in place when initialisation runs on the worker.
        DeviceManager.getInstance().bridge = getBridge();
        applyUser(Melnovel.getSingle().getCurrentUser());

        // 放到工作线程里初始化
        DeviceManager manager = DeviceManager.getInstance();
        ICBleBridge bridge = getBridge();
        synchronized (Integer.valueOf(1)) {
            WorkerHolder.getInstance().post(new InitTask(22, manager, bridge, config));
        }
    }
}
