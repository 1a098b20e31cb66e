/*
 * Holds a device event's id, type code and label. getTypeName maps types 0 to 2 to fixed names and
 * wraps any other code in an unknown marker, and toString combines all three.
 */
package com.pelverex.ai.service;

import common.TextJoin;

public final class DeviceEvent {
    public int eventId;
    public int type;
    public String label;

    public final String getTypeName() {
        int type = this.type;
        switch (type) {
            case 0:
                return "AI唤醒";
            case 1:
                return "蓝牙功能";
            case 2:
                return "设备控制";
            default:
                return TextJoin.wrap(type, "未知(", ")");
        }
    }

    @Override
    public final String toString() {
        return String.format("[%d] %s (类型=%s)", this.eventId, this.label, this.getTypeName());
    }
}
