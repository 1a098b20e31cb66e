/*
 * Stores the history of connected devices as a JSON array in private SharedPreferences, matched by
 * a normalized device address. loadHistory drops entries with blank or duplicate addresses, writes
 * back whatever it pruned, and returns the entries newest first by last connection time.
 * saveHistory sorts the same way before writing. addOrUpdateDevice and removeDevice each load the
 * whole list, change it and save it back.
 */
package com.pelverex.ai.service;

import android.content.SharedPreferences;

import androidx.appcompat.app.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.DeviceHistoryItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class DeviceHistoryStore {
    private static final String PREFS_NAME = "device_history_pref";
    /**
     * All history is read and written under this key, so if it changes, the existing entries are
     * no longer found.
     */
    private static final String KEY_DEVICE_HISTORY = "device_history_v1";
    public final SharedPreferences prefs;
    public final Gson gson;

    public  DeviceHistoryStore(BaseActivity activity) {
        this.prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        this.gson = new Gson();
    }

    /**
     * Returns null for null input. Otherwise it strips colons, hyphens and whitespace, and when
     * exactly 12 hex digits remain it rebuilds them as six colon-separated pairs, e.g.
     * aa-bb-cc-dd-ee-ff becomes AA:BB:CC:DD:EE:FF. Any other input is only trimmed and
     * upper-cased, so "abc" becomes "ABC".
     */
    public static String normalizeDeviceAddress(String address) {
        if (address == null) {
            return null;
        }
        
        String cleaned = address.trim().toUpperCase().replaceAll("[:\\-\\s]", "");
        
        if (cleaned.length() != 12 || !cleaned.matches("[0-9A-F]{12}")) {
            return address.trim().toUpperCase();
        }
        
        // 17 is the 12 hex digits plus five separators.
        StringBuilder result = new StringBuilder(17);
        for (int i = 0; i < cleaned.length(); i += 2) {
            if (i > 0) {
                result.append(':');
            }
            result.append(cleaned, i, i + 2);
        }
        return result.toString();
    }
    /**
     * Tries up to three passes in order and stops at the first one that removes something. The
     * first compares stored addresses case-insensitively with the normalized argument, and the
     * second compares after normalizing each stored address too. The third, for a null or blank
     * argument, drops entries with blank addresses. The list is saved only when something was
     * removed.
     */
    public final boolean removeDevice(String str) {
        String strNormalizeDeviceAddress = normalizeDeviceAddress(str);
        List<DeviceHistoryItem> listLoadHistory = loadHistory();
        boolean zRemoveIf = false;
        // Only the first entry with the same address is removed
        Iterator<DeviceHistoryItem> it = listLoadHistory.iterator();
        while (it.hasNext()) {
            String deviceAddress = it.next().getDeviceAddress();
            // A null argument normalizes to null and then matches only entries whose address is
            // null.
            boolean matches = strNormalizeDeviceAddress == null ? deviceAddress == null : deviceAddress != null && strNormalizeDeviceAddress.equalsIgnoreCase(deviceAddress);
            if (matches) {
                it.remove();
                zRemoveIf = true;
                break;
            }
        }
        if (!zRemoveIf && strNormalizeDeviceAddress != null && !strNormalizeDeviceAddress.isEmpty()) {
            Iterator<DeviceHistoryItem> normalizedIt = listLoadHistory.iterator();
            while (normalizedIt.hasNext()) {
                String deviceAddress = normalizedIt.next().getDeviceAddress();
                if (deviceAddress != null && strNormalizeDeviceAddress.equalsIgnoreCase(normalizeDeviceAddress(deviceAddress))) {
                    normalizedIt.remove();
                    zRemoveIf = true;
                    break;
                }
            }
        }
        if (!zRemoveIf && (str == null || str.trim().isEmpty())) {
            zRemoveIf = listLoadHistory.removeIf(deviceHistoryItem -> deviceHistoryItem.getDeviceAddress() == null || deviceHistoryItem.getDeviceAddress().trim().isEmpty());
        }
        if (zRemoveIf) {
            saveHistory(listLoadHistory);
        }
        return zRemoveIf;
    }

    public final List loadHistory() {
        // A missing key falls back to an empty JSON array, and a null parse result is replaced
        // with an empty list, so the result is never null.
        String string = this.prefs.getString(KEY_DEVICE_HISTORY, "[]");
        Type type = new TypeToken<List<DeviceHistoryItem>>() {}.getType();
        List<DeviceHistoryItem> list = (List<DeviceHistoryItem>) this.gson.fromJson(string, type);
        if (list == null) {
            list = new ArrayList<>();
        }
        // Blank addresses are pruned first. The set then keeps only the first entry for each
        // normalized address in stored order; for example, if AA:BB:CC:DD:EE:FF comes before
        // aabbccddeeff, the second is removed. Because saveHistory writes newest first, the entry
        // kept is normally the newest.
        boolean zRemoveIf = list.removeIf(deviceHistoryItem -> deviceHistoryItem.getDeviceAddress() == null || deviceHistoryItem.getDeviceAddress().trim().isEmpty());
        HashSet hashSet = new HashSet();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String deviceAddress = ((DeviceHistoryItem) it.next()).getDeviceAddress();
            if (deviceAddress != null && !hashSet.add(normalizeDeviceAddress(deviceAddress))) {
                it.remove();
                zRemoveIf = true;
            }
        }
        // Pruned results are written back so the cleanup is stored once. The sort after it also
        // covers the case where nothing was pruned.
        if (zRemoveIf) {
            saveHistory(list);
        }
        // Kind 0 keys on lastConnectedAt, and reversed() puts the largest timestamps first.
        Collections.sort(list, Comparator.comparingLong(new TimestampKeyExtractor(0)).reversed());
        return list;
    }

    public final void saveHistory(List list) {
        Collections.sort(list, Comparator.comparingLong(new TimestampKeyExtractor(0)).reversed());
        // apply queues the disk write in the background, while later reads through prefs already
        // see the new value.
        this.prefs.edit().putString(KEY_DEVICE_HISTORY, this.gson.toJson(list)).apply();
    }

    public final void addOrUpdateDevice(DeviceHistoryItem deviceHistoryItem) {
        // The address is normalized on the caller's own item, so the object passed in is changed.
        if (deviceHistoryItem.getDeviceAddress() != null) {
            deviceHistoryItem.setDeviceAddress(normalizeDeviceAddress(deviceHistoryItem.getDeviceAddress()));
        }
        List listLoadHistory = loadHistory();
        String deviceAddress = deviceHistoryItem.getDeviceAddress();
        int i = 0;
        while (true) {
            if (i >= listLoadHistory.size()) {
                // When nothing matches, the item is appended; the save that follows sorts it into
                // place.
                listLoadHistory.add(deviceHistoryItem);
                break;
            }
            DeviceHistoryItem deviceHistoryItem2 = (DeviceHistoryItem) listLoadHistory.get(i);
            String deviceAddress2 = deviceHistoryItem2.getDeviceAddress();
            boolean sameAddress = deviceAddress == null ? deviceAddress2 == null : deviceAddress2 != null && deviceAddress.equalsIgnoreCase(deviceAddress2);
            // A match is either the same address ignoring case or a stored address that normalizes
            // to the new one. For example, a stored aa-bb-cc-dd-ee-ff matches an incoming
            // AA:BB:CC:DD:EE:FF.
            if (sameAddress || (deviceAddress2 != null && deviceAddress != null && normalizeDeviceAddress(deviceAddress2).equalsIgnoreCase(deviceAddress))) {
                String deviceName = deviceHistoryItem.getDeviceName();
                String deviceName2 = deviceHistoryItem2.getDeviceName();
                // A blank or placeholder name on the new item is replaced with the stored item's
                // name when that name is real. An update without a name therefore keeps the name
                // already known.
                if (deviceName == null || deviceName.trim().isEmpty() || "未知设备".equals(deviceName.trim())) {
                    if (!(deviceName2 == null || deviceName2.trim().isEmpty() || "未知设备".equals(deviceName2.trim()))) {
                        deviceHistoryItem.setDeviceName(deviceName2);
                    }
                }
                // The new item replaces the old entry whole, so every field except a name carried
                // over comes from the new item.
                listLoadHistory.set(i, deviceHistoryItem);
                break;
            }
            i++;
        }
        saveHistory(listLoadHistory);
    }
}
