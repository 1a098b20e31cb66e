/*
 * Reports the result of a BLE discovery step for one device, back to listeners on the EventBus.
 * The three-argument constructor builds a services report (mode 0) and the four-argument one
 * builds a characteristics report (mode 1). When invoked, the task maps the stored identifier back
 * to a cache key through the handler, and does nothing if no cached device matches. Otherwise it
 * logs the list and posts a SegmentState: code 5 for services and code 6 for characteristics. A
 * null list takes the error branch, which still posts an event.
 */
package app.ble.handler;

import java.util.ArrayList;
import java.util.List;

import app.logging.Callback2;
import app.logging.LogUtil;

import subtitle.model.SegmentState;

import payloads.CharacteristicInfo;
import rssi.RssiBuilder;

import events.EventBus;

import cn.galvilio.icdevicemanager.BleCharacteristic;

import com.google.common.util.concurrent.a_2;

/**
 * All fields are set once by a constructor, and invoke() is the single entry point, dispatching on
 * mode.
 */
public final class BleUploadTask implements Callback2 {
    public final int mode;
    public final BleHandler handler;
    public final String identifier;
    /**
     * Holds the service list in mode 0 and the characteristic list in mode 1; null takes the error
     * branch of either mode.
     */
    public final List services;

    public BleUploadTask(BleHandler h, String ident, List svc) {
        this.mode = 0;
        this.handler = h;
        this.identifier = ident;
        this.services = svc;
    }

    /**
     * The extra argument is not kept, and the characteristic list is stored in the services field.
     */
    public BleUploadTask(BleHandler h, String ident, String extra, List chars) {
        this.mode = 1;
        this.handler = h;
        this.identifier = ident;
        this.services = chars;
    }

    private void invoke0() {
        // The stored identifier is looked up as a MAC address, and the matching record's
        // firmwareVersion comes back as the cache key; null means no cached record has that
        // address.
        String ident = BleHandler.findIdentifier(this.handler, this.identifier);
        if (ident != null) {
            this.handler.releaseConnection(ident);
            // The record fetched by that key supplies the address used as the log tag.
            DeviceRecord dev = this.handler.getCachedDevice(ident);
            SegmentState evt;
            if (this.services != null) {
                LogUtil.logInfo(dev.address, "upload discover services, %s", a_2.joinWithCommas(this.services));
                // Both branches post code 5 for the same key, but success carries a new
                // RssiBuilder and failure carries null, so listeners tell them apart by the
                // payload.
                evt = SegmentState.create(5, ident, new RssiBuilder());
            } else {
                LogUtil.logDebug(dev.address, "upload discover services error");
                new Exception();
                evt = SegmentState.create(5, ident, null);
            }
            EventBus.post(evt);
        }
    }

    private void invoke1() {
        String ident = BleHandler.findIdentifier(this.handler, this.identifier);
        if (ident != null) {
            RssiBuilder result = new RssiBuilder();
            CharacteristicInfo info;
            if (this.services == null) {
                LogUtil.logDebug(this.identifier, "characteristics is null");
                new Exception();
                EventBus.post(SegmentState.create(6, ident, null));
            } else {
                ArrayList<CharacteristicInfo> list = new ArrayList();
                StringBuffer buf = new StringBuffer();
                for (Object obj : this.services) {
                    // Every element must be a BleCharacteristic, or the cast throws
                    // ClassCastException.
                    BleCharacteristic ch = (BleCharacteristic) obj;
                    info = new CharacteristicInfo();
                    info.macAddress = ch.macAddress;
                    int pid = ch.flags;
                    if ((pid & 16) <= 0) {
                        int writeFlag = pid & 32;
                    }
                    list.add(info);
                    // Each address is followed by a comma, so two characteristics with addresses A
                    // and B log as "A,B,".
                    buf.append(info.macAddress + ",");
                }
                LogUtil.logInfo(this.identifier, "upload characteristics:%s", buf.toString());
                // Unlike the services branch, the connection lookup here runs only on the non-null
                // branch, after logging.
                this.handler.releaseConnection(ident);
                EventBus.post(SegmentState.create(6, ident, result));
            }
        }
    }

    @Override
    public final void invoke() {
        // Mode 0 handles services, and any other value (the constructor sets 1) handles
        // characteristics.
        switch (this.mode) {
            case 0:
                invoke0();
                return;
            default:
                invoke1();
                return;
        }
    }
}
