/*
 * NotifyResp wraps a notification payload with a success flag, message and NotifyType, and its
 * nested classes carry link state, per-step notification data and history batches. The
 * two-argument constructor always reports success with an empty message.
 */
package com.melnovel.melnovel.core.models;

import com.google.gson.GsonBuilder;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.DeviceProcess;
import com.melnovel.melnovel.core.enums.NotifyType;

import java.util.List;

public final class NotifyResp<T> {

    public final T data;
    public final boolean success;
    public final String message;
    public final NotifyType notifyType;

    public NotifyResp(boolean success, String message, NotifyType notifyType, T data) {
        this.success = success;
        this.message = message;
        this.notifyType = notifyType;
        this.data = data;
    }

    public NotifyResp(NotifyType notifyType, T data) {
        this.success = true;
        this.message = "";
        this.notifyType = notifyType;
        this.data = data;
    }


    public static final class BleLink {

        public final Device device;
        public final DeviceProcess process;

        public BleLink(Device device, DeviceProcess process) {
            this.device = device;
            this.process = process;
        }

    }



    public static final class BleNotifyData<T extends Device,D> {

        public final T device;
        public final byte[] raw;
        public final CmdType step;
        public final D data;

        public BleNotifyData(T device, byte[] raw, CmdType step, D data) {
            this.device = device;
            // The raw bytes are kept only while logConfig.openRaw is on; otherwise an empty array
            // is stored, so consumers must not rely on raw for parsing.
            this.raw = Melnovel.getSingle().logConfig.openRaw ? raw : new byte[0];
            this.step = step;
            this.data = data;
        }

        public String dataToJson() {
            // serializeSpecialFloatingPointValues lets NaN and Infinity in data be written instead
            // of making Gson throw. A new Gson is built on each call.
            return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(data);
        }

    }


    public static final class BleHistoryData<T extends List> {

        public final T data;
        public final String platform;
        public final Device device;

        public BleHistoryData(Device device, T data) {
            this.device = device;
            this.data = data;
            // The platform name is resolved once at construction, so device and its platform must
            // be non-null here.
            this.platform = device.getPlatform().sortName();
        }

    }

}
