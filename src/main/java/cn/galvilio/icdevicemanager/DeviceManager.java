/*
 * Process-wide singleton holding the bridge, adapter state, connected MACs and cached device
 * settings that ManagerEventListener reads and updates. Callbacks run on the main thread through
 * WorkerHolder.postToMain: always through post, or only while a bridge is set through postIfReady.
 * addDevices and removeDevices validate each MAC, report bad entries at once through the callback,
 * and hand the valid ones to the worker thread.
 */
package cn.galvilio.icdevicemanager;

import app.core.TaskHolder;
import app.dispatch.TaskDispatcher;
import app.imagerec.ImageRecognitionBleHandler;
import app.logging.Callback2;
import app.logging.LogUtil;
import icinfo.BleDevice2;
import icinfo.UserProfile2;
import L4.ComponentHolder;
import icdevice.AddDeviceCallback;
import icdevice.BleState2;
import icdevice.RemoveDeviceCallback;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.service.PayloadHolder;
import com.pelverex.ai.service.WorkerHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class DeviceManager {
    public static DeviceManager instance;
    public ICBleBridge bridge;
    public ArrayList pendingDevices;
    public boolean sdkReady;
    public BleState2 bleState;
    public HashSet connectedMacs;
    public UserProfile2 deviceSettings;
    public boolean started;

    public static void post(Callback2 task) {
        WorkerHolder.getInstance().postToMain(task);
    }

    public static DeviceManager getInstance() {
        // Integer.valueOf(1) returns the same cached object on each call, so getInstance,
        // addDevices and removeDevices all serialise on one lock.
        synchronized (Integer.valueOf(1)) {
            if (instance == null) {
                DeviceManager manager = new DeviceManager();
                manager.bridge = null;
                manager.pendingDevices = new ArrayList();
                manager.sdkReady = false;
                // State starts as powered off, so the first differing report from the adapter
                // counts as a change and triggers the one-time init callback.
                manager.bleState = BleState2.ICBleStatePoweredOff;
                manager.started = false;
                instance = manager;
            }
        }
        return instance;
    }

    /**
     * With no bridge the task is dropped, not queued, so events that arrive before a bridge is set
     * are lost.
     */
    public void postIfReady(Callback2 task) {
        if (bridge != null) {
            post(task);
        }
    }

    public void addDevices(ArrayList devices, AddDeviceCallback addDeviceCallback) {
        synchronized (Integer.valueOf(1)) {
            // An empty list posts a single failure callback and stops.
            if (devices.size() == 0) {
                LogUtil.logDebug("ICDMGR", "add device failed, no device");
                post(new PayloadHolder(addDeviceCallback, 23));
                return;
            }
            ArrayList validDevices = new ArrayList();
            Iterator iterator = devices.iterator();
            while (iterator.hasNext()) {
                BleDevice2 device = (BleDevice2) iterator.next();
                String macAddress = device.macAddress;
                // A null MAC counts as empty, and after removing colons exactly 12 characters must
                // remain. Example: AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF and passes, while AABBCC
                // fails.
                if (macAddress == null) {
                    macAddress = "";
                }
                macAddress = macAddress.replace(":", "");
                if (macAddress.length() != 12) {
                    LogUtil.logDebug("ICDMGR", "add device failed, no mac");
                    // Each bad entry posts its own failure, so the callback can fire several times
                    // while the valid devices still go ahead.
                    post(new TaskDispatcher(addDeviceCallback, 19));
                } else {
                    validDevices.add(device);
                }
            }
            // If nothing passed, only the per-device failures are posted.
            if (validDevices.size() == 0) {
                return;
            }
            WorkerHolder.getInstance().postToWorker(new TaskHolder(13, this, validDevices, addDeviceCallback));
        }
    }

    public void removeDevices(ArrayList devices, RemoveDeviceCallback removeDeviceCallback) {
        synchronized (Integer.valueOf(1)) {
            // Removal follows the same rules as addDevices, and the worker task receives both the
            // validated list and the original list.
            if (devices.size() == 0) {
                LogUtil.logDebug("ICDMGR", "add device failed, no devices");
                post(new ImageRecognitionBleHandler(removeDeviceCallback, 21));
                return;
            }
            ArrayList validDevices = new ArrayList();
            Iterator iterator = devices.iterator();
            while (iterator.hasNext()) {
                BleDevice2 device = (BleDevice2) iterator.next();
                String macAddress = device.macAddress;
                if (macAddress == null) {
                    macAddress = "";
                }
                macAddress = macAddress.replace(":", "");
                if (macAddress.length() != 12) {
                    LogUtil.logDebug("ICDMGR", "remove device failed, no mac");
                    post(new PayloadHolder(removeDeviceCallback, 24));
                } else {
                    validDevices.add(device);
                }
            }
            if (validDevices.size() == 0) {
                return;
            }
            WorkerHolder.getInstance().postToWorker(new ComponentHolder(this, validDevices, removeDeviceCallback, devices, 7, false));
        }
    }
}
