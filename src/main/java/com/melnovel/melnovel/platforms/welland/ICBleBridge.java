/*
 * Connects Melnovel's Bluetooth layer to the galviLio SDK. When the SDK calls startScan, connnect,
 * discoverServices, discoverCharacteristics, setNotify, readData, writeData or requestMtu, the
 * bridge looks up the Melnovel BleDevice by MAC in Devices and works on its BluetoothGatt. It reports
 * the result through _bleDelegate cast to BleDelegate, either directly or through a task posted on
 * WorkerHolder. The field bleDevice is state shared with PlatformWl: its add and remove callbacks
 * set and clear it, and startScan and writeData read it. Of the SDK's measurement callbacks, only
 * onReceiveMeasureStepData forwards data, by publishing a map on Notify.
 */
package com.melnovel.melnovel.platforms.welland;

import icdata.CoordData;
import icdata.KitchenScaleData;
import icdata.RulerData;
import icdata.SkipData;
import icdata.WeightCenterData;
import icdata.WeightData;
import icdata.WeightHistoryData;

import icinfo.BleDevice2;
import icinfo.DeviceInfo;
import icinfo.UserProfile2;

import icdevice.BleState2;
import icdevice.ConfigWifiState;
import icdevice.DeviceConnectState;
import icdevice.KitchenScaleUnit;
import icdevice.MeasureStep;
import icdevice.RulerMeasureMode;
import icdevice.RulerUnit;
import icdevice.UpgradeStatus;
import icdevice.WeightUnit;

import cn.galvilio.icdevicemanager.BleDelegate;
import app.ble.handler.BleHandler;
import app.ble.handler.BleUploadTask;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import cn.galvilio.icdevicemanager.BaseBleManager;
import cn.galvilio.icdevicemanager.DeviceEventListener;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnovel.melnovel.Devices;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.service.WorkerHolder;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

// 把 Melnovel 的蓝牙设备接到 galviLio SDK 的桥接实现
public class ICBleBridge extends BaseBleManager implements DeviceEventListener {

	public WeightData weightData;

	/**
	 * Device the SDK currently works with. PlatformWl's add-device callback sets it when the MAC
	 * is known to Devices, and its remove callback sets it back to null. startScan reports it, and
	 * writeData fills it from Devices only while it is null.
	 */
	public BleDevice bleDevice;

	// 客户端特征配置描述符 (Client Characteristic Configuration)
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Returns the delegate held by the superclass. PlatformWl forwards every GATT event it
	 * receives to this delegate.
	 */
	public cn.galvilio.icdevicemanager.a_2 getBleDelegate() {
		return _bleDelegate;
	}

	/**
	 * Builds one record per characteristic for discoverCharacteristics, holding its property
	 * bitmask and its UUID as text. For example, a characteristic with PROPERTY_NOTIFY (0x10) and
	 * PROPERTY_WRITE (0x08) gets 0x18.
	 */
	public cn.galvilio.icdevicemanager.BleCharacteristic toDeviceRecord(BluetoothGattCharacteristic characteristic) {
		cn.galvilio.icdevicemanager.BleCharacteristic record = new cn.galvilio.icdevicemanager.BleCharacteristic();
		record.flags = characteristic.getProperties();
		record.macAddress = characteristic.getUuid().toString();
		return record;
	}

	public ICBleBridge(Context context) {
		super(context);
	}

	/**
	 * Starts no radio scan. It hands the currently bound bleDevice to the SDK as the one
	 * discovered device, with its advertised service UUIDs and manufacturer data. While nothing is
	 * bound, the SDK is told about no device at all.
	 */
	@Override
	public void startScan(List serviceUUids) {
		serviceUUids.toString();
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		if (bleDevice == null)
			return;
		// 把当前设备作为扫描结果交给 SDK
		_bleDelegate.onServicesDiscovered(
				bleDevice.getMac(),
				bleDevice.getModel(),
				bleDevice.advertisementData.getkCBAdvDataServiceUUIDs(),
				bleDevice.advertisementData.getkCBAdvDataManufacturerData(),
				1
		);
	}

	/**
	 * After the superclass stores the delegate, reports the adapter as powered on right away,
	 * without checking the Android Bluetooth adapter.
	 */
	@Override
	public void initBluetooth(BleDelegate bleDelegate) {
		super.initBluetooth(bleDelegate);

		_bleDelegate.onBleStateChanged(BleState2.ICBleStatePoweredOn);
	}

	@Override
	public void onInitFinish(boolean bSuccess) {
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
	}

	@Override
	public void onBleState(BleState2 state) {
		state.name();
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
	}


	@Override
	public void onDeviceConnectionChanged(BleDevice2 device, DeviceConnectState state) {
		String mac = device.macAddress;
		state.name();
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
	}

	@Override
	public void onNodeConnectionChanged(BleDevice2 device, int node, DeviceConnectState state) {
		String mac = device.macAddress;
		state.name();
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
	}



	// ================================================================================================

	public void connnect(String macAddress) {
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		if (bleDevice == null) return;

		DeviceConnectState state = bleDevice.getState()==0? DeviceConnectState.ICDeviceConnectStateDisconnected : DeviceConnectState.ICDeviceConnectStateConnected;
		BleDelegate delegate = _bleDelegate;
		WorkerHolder.getInstance().post(new WorkerHolder(21, delegate, macAddress, state));
	}

	/**
	 * Only starts service discovery. The result comes back through PlatformWl's onServices,
	 * which posts a BleUploadTask to the delegate. An unknown MAC returns without any answer to
	 * the SDK.
	 */
	public void discoverServices(String macAddress) {
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		if (bleDevice == null) {
			boolean notFoundOpen = Melnovel.getSingle().logConfig.open;
			return;
		}
		bleDevice.getGatt().discoverServices();
	}

	/**
	 * Answers at once from the services the GATT already holds. It expects the MAC to be in
	 * Devices and the service to have been discovered first. It converts every characteristic with
	 * toDeviceRecord and posts them in one BleUploadTask.
	 */
	public void discoverCharacteristics(String macAddress, String serviceUUid) {
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		BluetoothGattService service = bleDevice.getGatt().getService(UUID.fromString(serviceUUid));
		List<cn.galvilio.icdevicemanager.BleCharacteristic> characteristicList = service.getCharacteristics().stream().map(c -> toDeviceRecord(c)).collect(Collectors.toList());
		BleDelegate delegate = _bleDelegate;
		WorkerHolder.getInstance().post(new BleUploadTask((BleHandler) delegate, macAddress, serviceUUid, characteristicList));
	}

	/**
	 * Reports the outcome exactly once through onNotificationStateUpdated. It reports false when
	 * the characteristic has neither the notify nor the indicate bit, or when
	 * setCharacteristicNotification returns false. Otherwise it reports true straight away when
	 * there are no descriptors, or, after the configuration descriptor write has been issued,
	 * whether that write was accepted.
	 */
	public void setNotify(String macAddress, String serviceUUid, String cUUid, boolean isOpen) {
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		BluetoothGattService service = bleDevice.getGatt().getService(UUID.fromString(serviceUUid));
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cUUid));

		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
				&& (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0)
		{
			_bleDelegate.onNotificationStateUpdated(macAddress, serviceUUid,cUUid, isOpen,false);
		}
		else if (bleDevice.getGatt().setCharacteristicNotification(characteristic, isOpen))
		{  // 开启通知或消息, 写上 0x01 才能接受到数据
			List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
			if (null == descriptors || descriptors.size() <= 0)
			{
				_bleDelegate.onNotificationStateUpdated(macAddress, serviceUUid,cUUid, isOpen,true);
			}
			else
			{
				// Only the client configuration descriptor gets the value. The indicate check
				// runs second, so it wins when both bits are set. For example, properties 0x30
				// with isOpen true get ENABLE_INDICATION_VALUE.
				boolean ok = true;
				for (BluetoothGattDescriptor descriptor : descriptors)
				{
					if (!CLIENT_CONFIG_UUID.equals(descriptor.getUuid()))
						continue;
					byte[] value = null;
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
					{
						value = isOpen ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
					}
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
					{
						value = isOpen ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
					}
					descriptor.setValue(value);
					ok = bleDevice.getGatt().writeDescriptor(descriptor);
				}
				_bleDelegate.onNotificationStateUpdated(macAddress, serviceUUid,cUUid, isOpen,ok);
			}
		}
		else
		{
			_bleDelegate.onNotificationStateUpdated(macAddress, serviceUUid,cUUid, isOpen,false);
		}
	}

	/**
	 * Only a failure is reported here: a characteristic without the read bit, or a
	 * readCharacteristic call that returns false, leads to onDataReceived with null data. A
	 * successful read arrives later through PlatformWl's onData.
	 */
	public void readData(String macAddress, String serviceUUid, String cUUid) {
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		BluetoothGattService service = bleDevice.getGatt().getService(UUID.fromString(serviceUUid));
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cUUid));
		boolean read = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
		if (!read || !bleDevice.getGatt().readCharacteristic(characteristic))
		{
			_bleDelegate.onDataReceived(macAddress, serviceUUid,cUUid, null);
		}
	}

	/**
	 * Writes to the cached bleDevice field, looking up macAddress only while that field is null.
	 * Once a device is bound, writes go to it whatever MAC is passed. The boolean from
	 * writeCharacteristic is passed to the delegate's onNotifyChanged.
	 */
	public void writeData(String macAddress, String serviceUUid, String cUUid, byte[] data, cn.galvilio.icdevicemanager.WriteResultCallback writeCallback) {
		if (bleDevice == null)
		{
			bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		}
		BluetoothGattService service = bleDevice.getGatt().getService(UUID.fromString(serviceUUid));
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cUUid));
		characteristic.setValue(data);
		boolean ok = bleDevice.getGatt().writeCharacteristic(characteristic);
		ByteTool.bytesToHex(data);
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		_bleDelegate.onNotifyChanged(macAddress, serviceUUid,cUUid, ok);
	}

	/**
	 * The granted MTU comes back through PlatformWl's onMtu, which posts a TaggedHolder to
	 * the delegate.
	 */
	public void requestMtu(String macAddress, int mtu) {
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(macAddress);
		bleDevice.getGatt().requestMtu(mtu);
	}

	@Override
	public void onReceiveBattery(BleDevice2 bleDevice, int battery, Object userInfo) {
	}

	@Override
	public void onReceiveHR(BleDevice2 bleDevice, int hr) {
	}

	/**
	 * 收到实时体重
	 *
	 * @param bleDevice  设备对象
	 * @param weightData 称重数据对象
	 */
	public void onReceiveWeightData(BleDevice2 bleDevice, WeightData weightData) {
		String mac = bleDevice.macAddress;
		throw null;
	}


	/**
	 * 收到测量体重的阶段数据
	 * @param device   设备对象
	 * @param measureStep  当前阶段的类型
	 * @param o    当前阶段的数据
	 */
	public void onReceiveMeasureStepData(BleDevice2 device, MeasureStep measureStep, Object o) {
		String mac = device.macAddress;
		measureStep.name();
		o.toString();
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
		// Gson turns the step object into a JSON tree. getAsJsonObject throws
		// IllegalStateException if o does not serialise to a JSON object.
		Gson gson = new Gson();

		JsonObject jsonObject2 = gson.toJsonTree(o).getAsJsonObject();
		// The map is copied into a HashMap so that the step name, the label and checkCode "32" can
		// be added next to the SDK's own fields.
		HashMap<String, Object> dataList = new HashMap(jsonObject2.asMap());
		dataList.put("step", measureStep.name());
		dataList.put("check", "体脂");
		dataList.put("checkCode", String.valueOf(32));
		BleDevice bleDevice = Devices.getSingle().getDeviceWithMac(device.macAddress);

		// 通知设备输出值
		CmdType cmd = measureStep != MeasureStep.ICMeasureStepMeasureOver ? CmdType.countDown : CmdType.result;
		// The raw byte payload is empty because the values travel already decoded in dataList.
		NotifyResp.BleNotifyData<BleDevice, Object> bleBalanceData = new NotifyResp.BleNotifyData<>(bleDevice, new byte[0], cmd, dataList);
		NotifyResp<Object> bleBalanceResp = new NotifyResp<>(true, "获取成功", NotifyType.deviceData, bleBalanceData);
		Notify.getSingle().onNext(bleBalanceResp);
	}

	@Override
	public void onReceiveKitchenScaleUnitChanged(BleDevice2 bleDevice, KitchenScaleUnit kitchenScaleUnit) {
	}


	@Override
	public void onReceiveUpgradePercent(BleDevice2 device, UpgradeStatus state, int percent) {
	}

	// 信号值 RSSI
	@Override
	public void onReceiveRSSI(BleDevice2 bleDevice, int rssi) {

	}

	@Override
	public void onReceiveDebugData(BleDevice2 bleDevice, int dataType, Object userInfo) {
		String mac = bleDevice.macAddress;
		userInfo.toString();
		int level = CoreConfig.logLevel;
		boolean open = Melnovel.getSingle().logConfig.open;
	}

	@Override
	public void onReceiveConfigWifiResult(BleDevice2 device, ConfigWifiState state) {

	}

	@Override
	public void onReceiveUserInfo(BleDevice2 device, UserProfile2 userProfile) {
	}

	@Override
	public void onReceiveUserInfoList(BleDevice2 device, List list) {}

	public void onReceiveDeviceInfo(BleDevice2 device, DeviceInfo info) {
		throw null;
	}

	@Override
	public void onReceiveDeviceLightSetting(BleDevice2 device, Object setting) {
	}

	public void onReceiveRulerData(BleDevice2 device, RulerData rulerData) {
		// 尺子数据
	}

	public void onReceiveRulerHistoryData(BleDevice2 device, RulerData historyData) {

	}

	@Override
	public void onReceiveRulerUnitChanged(BleDevice2 device, RulerUnit rulerUnit) {
	}

	@Override
	public void onReceiveRulerMeasureModeChanged(BleDevice2 device, RulerMeasureMode measureMode) {
	}

	public void onReceiveSkipData(BleDevice2 device, SkipData skipData) {
		// 跳绳实时数据
	}

	public void onReceiveHistorySkipData(BleDevice2 device, SkipData skipData) {
		// 跳绳历史数据
	}


	public void onReceiveCoordData(BleDevice2 bd, CoordData coordData) {
		// 坐标 XY 的数据
	}

	public void onReceiveKitchenScaleData(BleDevice2 bleDevice, KitchenScaleData kitchenScaleData) {
		// 出现 厨房称数据的测量
	}

	public void onReceiveWeightHistoryData(BleDevice2 bleDevice, WeightHistoryData weightHistoryData) {
		//体重历史数据
	}

	@Override
	public void onReceiveWeightUnitChanged(BleDevice2 device, WeightUnit unit) {
	}

	public void onReceiveWeightCenterData(BleDevice2 bleDevice, WeightCenterData weightCenterData) {
		
	}
}
