package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;

/**
 * 蓝牙管理器事件回调接口
 */
public interface BleCallback {
    /** 连接已建立 */
    void onConnected();

    /** 连接已断开 */
    void onDisconnected();

    /**
     * 服务发现完成
     * @param services 已发现的服务列表
     */
    void onServicesDiscovered(List services);

    /**
     * 数据接收回调（通知）
     * @param data 接收到的字节数据
     */
    void onDataReceived(byte[] data);

    /**
     * 写入操作完成回调
     * @param characteristic 已完成写入的特征值
     * @param success 是否写入成功
     */
    void onWriteComplete(BluetoothGattCharacteristic characteristic, boolean success);

    /**
     * 错误回调
     * @param error 错误描述
     */
    void onError(String error);
}
