/*
 * Record of a previously connected device: its name, address, last signal strength and last
 * connection time. lastRssi and lastConnectedAt have no setters, so only the four-argument
 * constructor sets them; the no-arg constructor leaves both at 0.
 */
package com.pelverex.ai.model;

/**
 * 设备历史记录数据类
 */
public class DeviceHistoryItem {
    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    private String deviceAddress;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    private int lastRssi;

    public int getLastRssi() {
        return lastRssi;
    }

    private long lastConnectedAt;

    public long getLastConnectedAt() {
        return lastConnectedAt;
    }


    // 无参构造
    public DeviceHistoryItem() {}

    /**
     * Parameters come in the order time, rssi, name, address. Name and address are both String, so
     * swapping them still compiles.
     */
    public DeviceHistoryItem(long lastConnectedAt,int lastRssi,String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.lastRssi = lastRssi;
        this.lastConnectedAt = lastConnectedAt;
    }
}
