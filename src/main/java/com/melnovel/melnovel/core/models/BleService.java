/*
 * Describes one GATT service as a UUID plus its characteristics, each carrying its supported
 * properties as both a list and a bit mask. The service copies the characteristic UUIDs into
 * arrays at construction so that findCharacteristic can scan them. linkChar is the only mutable
 * part, left for other code to attach an Android characteristic.
 */
package com.melnovel.melnovel.core.models;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public final class BleService {
    public final UUID uuid;
    public final UUID[] uuids;
    public final BleCharacteristic[] characteristicArray;
    public final List<BleCharacteristic> characteristics;


    public BleService(@NonNull UUID uuid, List<BleCharacteristic> characteristics) {
        this.uuid = uuid;
        this.characteristics = characteristics;
        int size = characteristics.size();
        this.uuids = new UUID[size];
        this.characteristicArray = new BleCharacteristic[size];

        // The arrays are filled once here, so characteristics added to the list later stay in
        // characteristics but are never found by findCharacteristic.
        for (int i = 0; i < size; i++) {
            BleCharacteristic item = characteristics.get(i);
            uuids[i] = item.getUuid();
            characteristicArray[i] = item;
        }
    }

    /**
     * Linear scan by UUID equality that returns the first match. A duplicate UUID hides the later
     * entry, and no match or a null argument returns null.
     */
    public BleCharacteristic findCharacteristic(UUID uuid) {
        final UUID[] cachedUuids = this.uuids;
        for (int i = 0, size = cachedUuids.length; i < size; i++)
            if (cachedUuids[i].equals(uuid))
                return characteristicArray[i];
        return null;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public enum BleCharacteristicPt {
        write,
        write_nores,
        indicate,
        indicate_nores,
        notify,
        read;
    }

    public final static class BleCharacteristic {
        public final UUID uuid;
        public final List<BleCharacteristicPt> pts;
        public final boolean isCmd;
        public final int mask;
        @Nullable public final String info;
        /**
         * Null until some other code assigns it.
         */
        public @Nullable BluetoothGattCharacteristic linkChar;

        public BleCharacteristic(@Nullable String info, @NonNull UUID uuid, List<BleCharacteristicPt> pts) {
            this(info, uuid, pts, false);
        }

        public BleCharacteristic(@Nullable String info, @NonNull UUID uuid, List<BleCharacteristicPt> pts, boolean isCmd) {
            this.info = info;
            this.isCmd = isCmd;
            this.uuid = uuid;
            this.pts = pts;
            // Bit n of mask is set for the property with ordinal n; for example, write and notify
            // (ordinals 0 and 4) give 17. Repeats set the same bit, and reordering the enum
            // changes which bit means what.
            int pt = 0;
            for (int i = 0, size = pts.size(); i < size; i++) {
                int o = pts.get(i).ordinal();
                pt |= 1 << o;
            }
            this.mask = pt;
        }

        /**
         * Tests the mask bit: hasPt(notify) on mask 17 is 17 & 16, which is true, while
         * hasPt(read) is 17 & 32, which is false.
         */
        public boolean hasPt(BleCharacteristicPt pt) {
            int o = pt.ordinal();
            int q = 1 << o;
            int w = mask & q;
            return w != 0;
        }

        public UUID getUuid() {
            return uuid;
        }

        public List<BleCharacteristicPt> getPts() {
            return pts;
        }
    }
}
