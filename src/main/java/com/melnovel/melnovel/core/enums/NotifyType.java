/*
 * Kinds of device-layer notifications; Notify keeps one listener list per kind.
 */
package com.melnovel.melnovel.core.enums;

public enum NotifyType {
    /** 蓝牙开关状态变化 */
    bleState,
    /** 扫描到的设备 */
    searchDevices,
    /** 已绑定设备列表 */
    bindDevices,
    /** 设备连接状态 */
    deviceLink,
    /** 设备上报的数据 */
    deviceData,
    /** 历史测量记录 */
    testHistory
}
