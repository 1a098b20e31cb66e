/*
 * Dispatches BLE requests arriving on the event bus and receives the BLE manager's callbacks as
 * its delegate. Apart from cache-clearing TaggedValue events, requests in onEvent are ignored
 * unless the last adapter state reported to onBleStateChanged was powered on. Scanning is
 * reference-counted: startScanning and stopScanning share scanRefCount, emptyScanCount and
 * scanFilters, so every start needs a matching stop with an equal filter list before the manager
 * scan really stops. Discovered devices live in deviceCache under the identifier findIdentifier
 * takes from a record's firmwareVersion, and saveDevices writes them to shared preferences as
 * JSON. Manager callbacks are wrapped in worker objects and posted through WorkerHolder.
 */
package app.ble.handler;

import icdevice.BleState2;
import icdevice.DeviceType;

import app.logging.ConnectionWaiter;
import app.logging.LogUtil;
import app.model.TaggedValue;
import app.speech.RecognitionManager;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.BaseBleManager;
import cn.galvilio.icdevicemanager.BleDelegate;

import com.baidu.mapapi.map.f_2;
import com.google.common.util.concurrent.a_2;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.WorkerHolder;

import device.ble.ScanResultHandler;

import events.BaseSegment;
import events.EventBus;
import events.EventListener2;

import requests.BusEvent;

import requestdata.DeviceReport;
import requestdata.DeviceRequest;

import payloads.BleStatePayload;
import payloads.DisconnectPayload;

import hub.EventHub;

import refreshReviews.MessageCodeMapper;

import subtitle.model.SegmentState;

import android.content.SharedPreferences;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class BleHandler
        implements EventListener2, BleDelegate {
    public static BleHandler singleton;
    public BleState2 bleState;
    /**
     * Counts outstanding startScanning calls made with an empty filter list; while it is above
     * zero the scan runs with an empty filter list.
     */
    public Integer emptyScanCount;
    /**
     * Identifier to DeviceRecord; clearCache prunes it and saveDevices persists it.
     */
    public HashMap deviceCache;
    /**
     * Keyed by MAC address; clearCache resets a removed device's entry to 0.
     */
    public HashMap macRetryCounts;
    /**
     * One ConnectionWaiter per identifier; all are released and the map is emptied whenever the
     * adapter state changes.
     */
    public HashMap connections;
    /**
     * Its keys select the cached devices that survive clearCache(null); it is emptied on every
     * adapter state change.
     */
    public HashMap identifierMap;
    public ICBleProtocol protocol;
    public BaseBleManager deviceManager;
    /**
     * Counts active scan requests; the manager scan is stopped only when stopScanning brings this
     * to zero.
     */
    public Integer scanRefCount;
    /**
     * True once startScanning has started the manager scan, so the next start stops the running
     * scan before restarting it.
     */
    public boolean scanning;
    public ArrayList pendingRequests;
    /**
     * Identifiers from search requests that were not found in the cache; a repeated search for one
     * of them is refused.
     */
    public ArrayList searchingMacs;
    /**
     * One entry per filtered startScanning call, holding the list that call passed; their union
     * forms the scan filter.
     */
    public ArrayList scanFilters;

    /**
     * Resolves a MAC address to the cache key by taking the firmwareVersion of the record
     * findDeviceByMac returns; null when mac is null or nothing matches.
     */
    public static String findIdentifier(BleHandler h, String mac) {
        String s = null;
        DeviceRecord dev = h.findDeviceByMac(mac);
        if (dev != null) {
            s = dev.firmwareVersion;
        }
        return s;
    }

    @Override
    public final void onEvent(BaseSegment event) {
        // Non-bus events are handled even while the adapter is off, but only TaggedValue codes 9
        // (clear the whole cache) and 10 (clear one device) do anything; code 2 is ignored.
        if (!(event instanceof BusEvent)) {
            if ((event instanceof TaggedValue)) {
                switch (((TaggedValue) event).code) {
                    case 2:
                        break;
                    case 9: {
                        this.clearCache(null);
                        break;
                    }
                    case 10: {
                        Object value = ((TaggedValue) event).value;
                        // Code 10 carries a HashMap whose "identifier" entry names the device; a
                        // null value gives clearCache(null), which clears the whole cache instead
                        // of one device.
                        String mac = value != null ? (String) ((HashMap) value).get("identifier") : null;
                        this.clearCache(mac);
                        break;
                    }
                }
            }
            return;
        } else if (this.bleState != BleState2.ICBleStatePoweredOn) {
            return;
        } else {
            // MessageCodeMapper.ordinal gives the case index. Cases 0 to 3 start and stop scans
            // and searches, and several later cases log a not-found message and post a
            // SegmentState with a null identifier.
            switch (MessageCodeMapper.ordinal(((BusEvent) event).code)) {
                case 0: {
                    EventHub request = ((BusEvent) event).payload;
                    if (request == null) {
                        // A null payload counts as an unfiltered request and raises
                        // emptyScanCount.
                        this.startScanning(new ArrayList<>());
                    } else {
                        // The request's entry keys become the filter; an empty map also gives an
                        // unfiltered scan, because startScanning sees a list of size 0.
                        Set addresses = ((DeviceRequest) request).entries.keySet();
                        ArrayList identifiers = new ArrayList<>();
                        for (String address : (Set<String>) addresses) {
                            identifiers.add(address);
                        }
                        this.startScanning(identifiers);
                    }
                    break;
                }
                case 1: {
                    EventHub request = ((BusEvent) event).payload;
                    if (request == null) {
                        this.stopScanning(new ArrayList<>());
                    } else {
                        // The keys must equal those of the matching start request, ignoring order
                        // and case, for stopScanning to find and remove that filter list.
                        Set addresses = ((DeviceRequest) request).entries.keySet();
                        ArrayList identifiers = new ArrayList<>();
                        for (String address : (Set<String>) addresses) {
                            identifiers.add(address);
                        }
                        this.stopScanning(identifiers);
                    }
                    break;
                }
                case 2: {
                    EventHub request = ((BusEvent) event).payload;
                    // The value returned by a_2.normalizeMac is used both for the duplicate check against
                    // searchingMacs and for the cache lookup.
                    String identifier = a_2.normalizeMac(((DeviceReport) request).address);
                    Object[] args = new Object[1];
                    args[0] = identifier;
                    LogUtil.logInfo("BleHanlder", "start search %s", args);
                    Iterator it;
                    // A search already running for this identifier returns at once, so a repeated
                    // request neither adds an entry nor starts another scan.
                    for (it = this.searchingMacs.iterator(); it.hasNext(); ) {
                        String item = (String) it.next();
                        if (a_2.sameAddress(identifier, item)) {
                            LogUtil.logDebug("BleHanlder", "%s already in cache", identifier);
                            return;
                        }
                    }
                    DeviceRecord dev = this.findDeviceByMac(identifier);
                    // A cached device is answered straight from the cache with code 3. A record
                    // whose rssi field holds 6157 is treated like an unknown device and searched
                    // for again.
                    if (dev != null && dev.rssi != 6157) {
                        LogUtil.logInfo("BleHanlder", "already search device:%s", identifier);
                        // The event is a copy of the cached record, field by field, with reserved
                        // always 0.
                        DisconnectPayload payload = new DisconnectPayload();
                        payload.firmwareVersion = dev.firmwareVersion;
                        payload.address = dev.address;
                        payload.advertisementData = dev.advertisementData;
                        payload.deviceType = dev.deviceType;
                        payload.reserved = 0;
                        payload.rssi = dev.rssi;
                        payload.txPowerLevel = dev.txPowerLevel;
                        payload.connectionState = dev.connectionState;
                        payload.bondState = dev.bondState;
                        payload.scanCount = dev.scanCount;
                        EventBus.post(SegmentState.create(3, dev.firmwareVersion, payload));
                        break;
                    }
                    LogUtil.logInfo("BleHanlder", "cache no device:%s, start scan", identifier);
                    // Records the search and starts an unfiltered scan; this holds one
                    // empty-filter reference until a stop-search request removes the identifier.
                    this.searchingMacs.add(identifier);
                    this.startScanning(new ArrayList<>());
                    break;
                }
                case 3: {
                    EventHub request = ((BusEvent) event).payload;
                    String identifier = a_2.normalizeMac(((DeviceReport) request).address);
                    Object[] args = new Object[1];
                    args[0] = identifier;
                    LogUtil.logInfo("BleHanlder", "stop search %s", args);
                    Iterator it;
                    // Only the first matching entry is removed. Breaking right after remove keeps
                    // the iterator from advancing on the changed list, which would throw
                    // ConcurrentModificationException.
                    for (it = this.searchingMacs.iterator(); it.hasNext(); ) {
                        Object item = it.next();
                        if (a_2.sameAddress(identifier, (String) item)) {
                            this.searchingMacs.remove(item);
                            LogUtil.logInfo("BleHanlder", "remove search %s", identifier);
                            // The stop passes the list held in RecognitionManager's lock field as
                            // its filter; when that is null or empty, stopScanning releases one
                            // unfiltered reference, balancing the start made by the search.
                            this.stopScanning((ArrayList) RecognitionManager.getSharedInstance().lock);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    LogUtil.logDebug("BleHanlder", "connect mac=%s not found", new Object[]{null});
                    new Exception();
                    EventBus.post(SegmentState.create(4, null, null));
                    break;
                }
                case 5: {
                    LogUtil.logDebug("BleHanlder", " disconnect %s not found", new Object[]{null});
                    new Exception();
                    EventBus.post(SegmentState.create(4, null, null));
                    break;
                }
                case 6: {
                    EventHub request = ((BusEvent) event).payload;
                    if ((DeviceRequest) request == null) {
                        this.reportServicesNotFound();
                        break;
                    }
                    this.reportServicesNotFound();
                    break;
                }
                case 7: {
                    EventHub request = ((BusEvent) event).payload;
                    // The entries map is cloned before it is iterated, and the loop picks the
                    // first non-null list value, or null if there is none.
                    Map entries = (Map) ((DeviceRequest) request).entries.clone();
                    Iterator it = entries.keySet().iterator();
                    List characteristics;
                    while (true) {
                        if (!it.hasNext()) {
                            characteristics = null;
                            break;
                        }
                        String key = (String) it.next();
                        if ((List) entries.get(key) != null) {
                            characteristics = (List) entries.get(key);
                            break;
                        }
                    }
                    if (characteristics != null) {
                        characteristics.size();
                    }
                    LogUtil.logDebug("BleHanlder", "discover characteristics, %s not found", new Object[]{null});
                    new Exception();
                    EventBus.post(SegmentState.create(6, null, null));
                    break;
                }
                case 8: {
                    EventHub request = ((BusEvent) event).payload;
                    if (request != null) {
                        throw new ClassCastException();
                    }
                    new Exception();
                    EventBus.post(SegmentState.create(8, null, null));
                    break;
                }
                case 9: {
                    EventHub request = ((BusEvent) event).payload;
                    if (request != null) {
                        throw new ClassCastException();
                    }
                    new Exception();
                    EventBus.post(SegmentState.create(9, null, null));
                    break;
                }
                case 10: {
                    EventHub request = ((BusEvent) event).payload;
                    if (request != null) {
                        throw new ClassCastException();
                    }
                    new Exception();
                    EventBus.post(SegmentState.create(9, null, null));
                    break;
                }
                case 11: {
                    LogUtil.logDebug("BleHanlder", "read rssi failed, %s not found", new Object[]{null});
                    new Exception();
                    EventBus.post(SegmentState.create(10, null, null));
                    break;
                }
                case 12: {
                    Iterator it = this.pendingRequests.iterator();
                    if (it.hasNext()) {
                        PendingRequest pending = (PendingRequest) it.next();
                        throw null;
                    }
                    new ArrayList<>();
                    throw null;
                }
                case 13:
                    throw null;
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Given an identifier, removes that device from the cache and from identifierMap, resets its
     * MAC retry count and rewrites the stored list. Given null, keeps only cached devices whose
     * identifiers are keys of identifierMap and stores an empty JSON array under "ICBLE".
     */
    public final void clearCache(String identifier) {
        if (identifier != null) {
            // The record is read before the removals so its address is still available for the
            // retry reset.
            DeviceRecord dev = this.getCachedDevice(identifier);
            this.deviceCache.remove(identifier);
            this.identifierMap.remove(identifier);
            if (dev != null && dev.address != null) {
                this.macRetryCounts.put(dev.address, 0);
            }
            LogUtil.logInfo("BleHanlder", "clear cache, " + identifier);
            this.saveDevices();
            return;
        }
        int count = this.deviceCache.size();
        // With an empty cache, nothing is cleared and the stored preference is left as it is.
        if (count == 0) {
            return;
        }
        HashMap loaded = new HashMap();
        // Example: a cache of {A, B, C} with identifierMap keys {B, D} keeps only B; D is skipped
        // because it is not cached.
        for (Object obj : this.identifierMap.keySet()) {
            String ident = (String) obj;
            if (this.deviceCache.containsKey(ident)) {
                DeviceRecord device = (DeviceRecord) this.deviceCache.get(ident);
                loaded.put(ident, device);
            }
        }
        LogUtil.logInfo("BleHanlder", f_2.h(count, "already cache count="));
        // Clearing and refilling the same map object means any other holder of deviceCache sees
        // the pruned contents.
        this.deviceCache.clear();
        this.deviceCache.putAll(loaded);
        ActionHandler handler = ActionHandler.getInstance();
        List<String> empty = new ArrayList<>();
        // ActionHandler's payload is used as a SharedPreferences editor; when it is null, nothing
        // is written.
        if ((SharedPreferences.Editor) handler.payload != null) {
            // An empty list is stored, not the surviving records, so those survivors are absent
            // from preferences until saveDevices runs again.
            JSONArray array = new JSONArray(empty);
            ((SharedPreferences.Editor) handler.payload).putString("ICBLE", array.toString());
            ((SharedPreferences.Editor) handler.payload).commit();
        }
    }

    public final void releaseConnection(String ident) {
        ConnectionWaiter waiter = (ConnectionWaiter) this.connections.get(ident);
    }

    /**
     * Answers a services request with code 5 and a null identifier, the same code a mode 0
     * BleUploadTask posts.
     */
    public final void reportServicesNotFound() {
        LogUtil.logDebug("BleHanlder", "discover services, %s not found", new Object[]{null});
        new Exception();
        EventBus.post(SegmentState.create(5, null, null));
    }

    /**
     * Direct map lookup; a null identifier or an unknown key gives null.
     */
    public final DeviceRecord getCachedDevice(String identifier) {
        if (identifier == null) {
            return null;
        }
        DeviceRecord cached = (DeviceRecord) this.deviceCache.get(identifier);
        if (cached != null) {
            return cached;
        }
        return null;
    }

    /**
     * Walks the whole cache and returns the first record for which a_2.sameAddress(record.address, mac)
     * holds. HashMap order is unspecified, so when two records share an address either one may be
     * returned.
     */
    public final DeviceRecord findDeviceByMac(String mac) {
        if (mac == null) {
            return null;
        }
        for (Object obj : this.deviceCache.keySet()) {
            String ident = (String) obj;
            DeviceRecord device = (DeviceRecord) this.deviceCache.get(ident);
            if (a_2.sameAddress(device.address, mac)) {
                return device;
            }
        }
        return null;
    }

    public final void onBleStateChanged(BleState2 state) {
        LogUtil.logInfo("BleHanlder", "ble state changed: old %s, new %s", this.bleState, state);
        String tag = "BleHanlder";
        // Any state other than powered on stops the scan, even when the state is unchanged;
        // exceptions from stopScan are logged and swallowed.
        if (state != BleState2.ICBleStatePoweredOn) {
            try {
                this.deviceManager.stopScan();
            } catch (Exception e) {
                LogUtil.logInfo(tag, "stop scan exception: " + e.getLocalizedMessage());
            }
        }

        // An unchanged state skips the reset, so duplicate notifications do not drop scan
        // references or connections.
        if (state == this.bleState) {
            return;
        } else {
            this.bleState = state;
            // A real change resets all scan bookkeeping to zero and empty lists, so a stop request
            // left over from before finds scanRefCount at 0 and returns early.
            this.identifierMap.clear();
            LogUtil.logInfo(tag, "re-init");
            this.scanRefCount = Integer.valueOf(0);
            this.emptyScanCount = Integer.valueOf(0);
            this.scanning = false;
            this.searchingMacs = new ArrayList();
            this.scanFilters = new ArrayList();
            Iterator it;
            // Each ConnectionWaiter is released before the map is cleared.
            for (it = this.connections.values().iterator(); it.hasNext(); ) {
                ((ConnectionWaiter) it.next()).release();
            }

            this.connections.clear();
            BleStatePayload payload = new BleStatePayload();
            payload.state = state;
            SegmentState stateEvent = new SegmentState();
            // The state event is built directly, with index 1 and the new state as track, instead
            // of through SegmentState.create.
            stateEvent.index = 1;
            stateEvent.track = payload;
            EventBus.post(stateEvent);
        }
    }

    public final void onDataReceived(String identifier, String service, String characteristic, byte[] data) {
        // The delegate callbacks below run no logic of their own; each wraps its arguments in a
        // worker object posted through WorkerHolder.
        WorkerHolder.getInstance().postToWorker(new WorkerHolder(this, identifier, characteristic, service, data));
    }

    public final void onNotifyChanged(String identifier, String service, String characteristic, boolean result) {
        WorkerHolder.getInstance().postToWorker(new DeviceConnectHandler(this, service, characteristic, identifier, result));
    }

    public final void onServicesDiscovered(String macAddress, String deviceName, List serviceUuids, byte[] scanRecord, int rssi) {
        ArrayList each;
        // UUIDs are passed on as strings, and a null or empty list is passed on as null, not as an
        // empty list.
        if (serviceUuids != null && serviceUuids.size() != 0) {
            each = new ArrayList();
            for (Object obj : serviceUuids) {
                ParcelUuid uuid = (ParcelUuid) obj;
                each.add(uuid.toString());
            }
        } else {
            each = null;
        }

        WorkerHolder.getInstance().postToWorker(new ScanResultHandler(this, deviceName, each, macAddress, scanRecord, rssi));
    }

    public final void onNotificationStateUpdated(String identifier, String service, String characteristic, boolean state, boolean success) {
        LogUtil.logInfo("BleHanlder", "update notification state=%s, success=%s", state, success);
        TtsDeviceSession session = new TtsDeviceSession(this, identifier, characteristic, service, state, success);
        WorkerHolder.getInstance().postToWorker(session);
    }

    /**
     * Rebuilds the stored device list from the whole cache. Records missing firmwareVersion, name,
     * address or service UUIDs are skipped, and each remaining record becomes one map in a JSON
     * array saved under "ICBLE", followed by version 16 under "ICBLE_VER".
     */
    public final void saveDevices() {
        ArrayList list = new ArrayList<>();
        Iterator it = deviceCache.values().iterator();
        while (it.hasNext()) {
            DeviceRecord record = (DeviceRecord) it.next();
            if (record.firmwareVersion == null || record.name == null ||
                    record.address == null || record.serviceUuids == null)
                continue;
            DeviceType dt = record.advertisementData;
            // For ICDeviceTypeSkip records, a txPowerLevel of 6 or one of the listed rssi values
            // skips that record only; later records are still added and the list is written.
            if (dt == DeviceType.ICDeviceTypeSkip) {
                if (record.txPowerLevel == 6)
                    continue;
                int flags = record.rssi;
                if (flags == -268435459 || flags == -268435457 ||
                        flags == -1 || flags == -2)
                    continue;
            }
            HashMap<String, Object> entry = new HashMap<>();
            // Stored keys differ from field names: for example firmwareVersion is saved as
            // identifier, rssi as subType and txPowerLevel as deviceSubType. Enums are saved by
            // ordinal, so reordering DeviceType or the communication type enum changes the meaning
            // of stored data.
            entry.put("identifier", record.firmwareVersion);
            entry.put("deviceType", record.advertisementData.ordinal());
            entry.put("name", record.name);
            entry.put("macAddr", record.address);
            entry.put("subType", record.rssi);
            entry.put("deviceSubType", record.txPowerLevel);
            entry.put("deviceFlag", record.connectionState);
            entry.put("communicationType", record.communicationType.ordinal());
            entry.put("services", record.serviceUuids);
            entry.put("protocolVer", record.bondState);
            list.add(entry);
        }
        ActionHandler ah = ActionHandler.getInstance();
        if ((SharedPreferences.Editor) ah.payload != null) {
            JSONArray arr = new JSONArray(list);
            ((SharedPreferences.Editor) ah.payload).putString("ICBLE", arr.toString());
            ((SharedPreferences.Editor) ah.payload).commit();
        }
        // The version is written and committed separately, after the list.
        ActionHandler ahv = ActionHandler.getInstance();
        SharedPreferences.Editor editor = (SharedPreferences.Editor) ahv.payload;
        if (editor != null) {
            editor.putInt("ICBLE_VER", 16);
            ((SharedPreferences.Editor) ahv.payload).commit();
        }
    }

    /**
     * Registers one scan request and starts or restarts the manager scan. An empty filter list
     * raises emptyScanCount, and while that is above zero the scan gets an empty list even if
     * filtered requests exist. Otherwise the filter is the de-duplicated union of all stored
     * lists: [A, B] and [B, C] give A, B and C in HashSet order.
     */
    public final void startScanning(ArrayList<String> filters) {
        // Counters that somehow went negative are raised back to zero before use.
        if (this.scanRefCount < 0) {
            this.scanRefCount = 0;
        }

        if (this.emptyScanCount < 0) {
            this.emptyScanCount = 0;
        }

        if (filters.size() > 0) {
            this.scanFilters.add(filters);
        } else {
            this.emptyScanCount += 1;
        }

        ArrayList<String> scanList;
        if (this.emptyScanCount > 0) {
            scanList = null;
        } else {
            HashSet set = new HashSet();
            for (Object obj : this.scanFilters) {
                List<String> sublist = (List) obj;
                set.addAll(sublist);
            }
            scanList = new ArrayList<>(set);
        }

        // scanList is null only in the unfiltered case, and the manager then receives an empty
        // list.
        if (scanList == null) {
            scanList = new ArrayList<>();
        }

        String tag = "BleHanlder";
        // A running scan is stopped after a 30 ms pause before the new one starts; a failing stop
        // is logged and ignored.
        if (this.scanning) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                this.deviceManager.stopScan();
            } catch (Exception e) {
                LogUtil.logInfo(tag, "stop scan exception: " + e.getLocalizedMessage());
            }
        }

        // Every call adds one reference, whether or not a scan was already running, and another 30
        // ms pause comes before startScan.
        this.scanRefCount += 1;
        this.scanning = true;
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.logInfo(tag, "start scan, refCount=%d", this.scanRefCount);
        System.currentTimeMillis();
        this.deviceManager.startScan(scanList);
    }

    /**
     * Releases one scan request. A filter list removes the stored list that equals it, ignoring
     * order and case, while a null or empty list releases one unfiltered reference. The manager
     * scan stops only when scanRefCount reaches zero, and emptyScanCount is cleared at the same
     * time.
     */
    public final void stopScanning(List<String> filters) {
        String tag = "BleHanlder";
        // A stop without a matching start is ignored, which keeps the count from going negative.
        if (this.scanRefCount <= 0) {
            LogUtil.logInfo(tag, "no start scan, so no stop scan");
            this.scanRefCount = 0;
            return;
        }

        if (filters != null && filters.size() != 0) {
            int index = -1;
            boolean matched = false;
            outer:
            for (Object obj : this.scanFilters) {
                List existing = (List) obj;
                ++index;
                // Lists of different sizes never match, so [A] does not match [A, B].
                if (filters.size() != existing.size()) {
                    continue;
                }

                // a filter list matches when every entry is found, ignoring case
                inner:
                for (String item : filters) {
                    for (Object other : existing) {
                        if (item.equalsIgnoreCase(other.toString())) {
                            continue inner;
                        }
                    }
                    continue outer;
                }

                // Reached only when every entry was found, leaving index at the position of the
                // matching list.
                matched = true;
                break;
            }

            if (matched) {
                this.scanFilters.remove(index);
            }
        } else {
            // Releases one empty-filter reference; if that takes the count below zero, it is
            // raised back to 0 just below.
            --this.emptyScanCount;
        }

        // The decrement happens inside the log call, so the logged value is the new count.
        LogUtil.logInfo(tag, "stop scan, ref count = %d", this.scanRefCount -= 1);
        if (this.emptyScanCount <= 0) {
            this.emptyScanCount = 0;
        }

        // Example: two starts followed by two stops take scanRefCount from 2 to 1 to 0, and only
        // the second stop calls stopScan and clears scanning.
        if (this.scanRefCount <= 0) {
            this.scanRefCount = 0;
            this.emptyScanCount = 0;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            System.currentTimeMillis();
            this.deviceManager.stopScan();
            this.scanning = false;
            LogUtil.logInfo(tag, "no scan ref count , so stop scan");
        }
    }
}
