/*
 * Holds parameter sets for the 16-bit CRC presets that Crc16Calculator reads. No model carries a
 * final-XOR value, so results are never XORed at the end.
 */
package com.melnovel.melnovel.core.tools;

/**
 * 单个CRC16模型参数：位宽固定为16、初始值、多项式、输入反转标记、输出反转标记
 */
public enum CrcModel {
    /** Modbus CRC-16：多项式 0x8005，初始值 0xFFFF，反射输入和输出，无最终异或 */
    MODBUS(0x8005, true, 0xFFFF, true),
    /** XMODEM/CRC-16-CCITT：多项式 0x1021，初始值 0x0000，无反射，无最终异或 */
    XMODEM(0x1021, false, 0x0000, false),
    /** 标准IBM CRC-16：多项式 0x8005，初始值 0x0000，反射输入和输出 */
    IBM(0x8005, true, 0x0000, true),
    /** 自定义多项式 CRC-16：多项式 0xA001，初始值 0xFFFF，反射输入和输出 */
    CUSTOM(0xA001, true, 0xFFFF, true);

    public final int poly;
    public final boolean reflectInput;
    public final int initValue;
    public final boolean reflectOutput;

    /**
     * The argument order is poly, reflectInput, initValue, reflectOutput, which differs from the
     * order of the fields described in the class comment.
     */
    CrcModel(int poly, boolean reflectInput, int initValue, boolean reflectOutput) {
        this.poly = poly;
        this.reflectInput = reflectInput;
        this.initValue = initValue;
        this.reflectOutput = reflectOutput;
    }
}
