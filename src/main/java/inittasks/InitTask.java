/*
 * Starts the device manager on its worker thread: binds the bridge and the configuration's
 * context, gives the BLE handler the bridge as its BLE manager and initialises the bridge's
 * Bluetooth with the handler as delegate. The bridge then reports the adapter state, which ends
 * the manager's init (sdkReady, onInitFinish).
 */
package inittasks;

import android.content.Context;

import app.ble.handler.BleHandler;
import app.logging.Callback2;
import app.logging.LogUtil;

import cn.galvilio.icdevicemanager.DeviceManager;

import com.melnovel.melnovel.platforms.welland.ICBleBridge;

import sytafen.retrofit2.MultiCallbackHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class InitTask implements Callback2 {
    public final int kind;
    public final DeviceManager manager;
    public final ICBleBridge bridge;
    /** b: the device descriptors by channel, c: the context. */
    public final MultiCallbackHolder config;

    public InitTask(int kind, DeviceManager manager, ICBleBridge bridge, MultiCallbackHolder config) {
        this.kind = kind;
        this.manager = manager;
        this.bridge = bridge;
        this.config = config;
    }

    @Override
    public void invoke() {
        if (manager.started) {
            return;
        }
        LogUtil.logInfo("ICDMGR", "init sdk");
        manager.bridge = bridge;
        if (manager.connectedMacs == null) {
            manager.connectedMacs = new HashSet();
        }
        if (config.c instanceof Context) {
            bridge.setContext((Context) config.c);
        }
        BleHandler handler = BleHandler.singleton;
        if (handler == null) {
            handler = new BleHandler();
            handler.emptyScanCount = 0;
            handler.scanRefCount = 0;
            handler.deviceCache = new HashMap();
            handler.macRetryCounts = new HashMap();
            handler.connections = new HashMap();
            handler.identifierMap = new HashMap();
            handler.pendingRequests = new ArrayList();
            handler.searchingMacs = new ArrayList();
            handler.scanFilters = new ArrayList();
            BleHandler.singleton = handler;
        }
        handler.deviceManager = bridge;
        manager.started = true;
        bridge.initBluetooth(handler);
    }
}
