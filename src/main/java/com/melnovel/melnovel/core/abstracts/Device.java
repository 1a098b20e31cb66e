/*
 * Abstract base for a connected device. Subclasses supply the model string and the send methods.
 * This class tracks a short state code with second-resolution timestamps of its last two changes,
 * and resolves once which Platforms handler serves the device.
 */
package com.melnovel.melnovel.core.abstracts;

import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.BleIoQueue;

import java.util.UUID;

public abstract class Device {

    public volatile Platforms platform;

    /**
     * Every device refers to the same BleIoQueue.INSTANCE object.
     */
    public final BleIoQueue queue = BleIoQueue.INSTANCE;

    public volatile short state = 0;
    public volatile short lastState = 0;
    public volatile long updateTime;
    public volatile long lastUpdateTime;
    public ProtocolType protocolType = ProtocolType.ble;

    public Device() {
        long time = System.currentTimeMillis() / 1_000;
        updateTime = time;
        lastUpdateTime = time;
    }

    public final Platforms getPlatform() {
        Platforms result = platform;
        // Resolved lazily from getModel() on the first call and cached in platform; a value
        // assigned to platform beforehand is returned as is.
        return result == null ? (platform = Platforms.getPlatform(this)) : result;
    }

    public abstract String getModel();

    public abstract void send(byte[] txBuffer, boolean isMtu);

    public void ioTest() {}

    public abstract void send(Check check, UUID serviceId, ParmsModel parms);

    /** 用于控制记录状态 只有状态更新的时候才会记录该状态时间戳
     * @param state 状态
     */
    public void setState(short state) {
        // Repeating the current state changes nothing. For example, going from state 0 to 2 at
        // second 100 sets lastState to 0, lastUpdateTime to the previous updateTime and updateTime
        // to 100.
        if (this.state != state) {
            long tmpTime = System.currentTimeMillis() / 1_000;
            lastUpdateTime = updateTime;
            updateTime = tmpTime;

            lastState = this.state;
            this.state = state;
        }
    }

    public final short getState() {
        return state;
    }

    public final short getLastState() {
        return lastState;
    }

    public final void resetTime(long time) {
        updateTime = time;
        lastUpdateTime = time;
    }

    public final long getUpdateTime() {
        return updateTime;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
