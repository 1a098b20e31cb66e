/*
 * Computes 16-bit CRCs for the CrcModel presets using a byte-wise, MSB-first lookup table, built
 * once per model and cached in tables. calculate can bit-reverse each input byte and folds it into
 * the register through the table. It can then reverse the 16-bit result.
 */
package com.melnovel.melnovel.core.tools;

import java.util.HashMap;

/**
 * CRC16 计算器，支持 Modbus / XMODEM / IBM / CUSTOM 四种模式
 */
public final class Crc16Calculator {

    /** 各模型对应的字节查表，key 为模型，value 为 256 项预计算余数表 */
    public static final Crc16Calculator INSTANCE = new Crc16Calculator();

    public static final HashMap<CrcModel, int[]> tables = new HashMap<>();

    /**
     * 计算普通 CRC16
     * @param nd   待计算字节数组
     * @param model 计算模式
     * @return 16位无符号余数（int范围0~65535）
     */
    public static int calculate(byte[] nd, CrcModel model) {
        // A model's table is built on its first use and reused by every later call.
        int[] table = tables.computeIfAbsent(model, Crc16Calculator::buildTable);
        int crc = model.initValue;

        for (byte b : nd) {
            // Masking turns a signed byte such as -1 into 255 before it is reflected.
            int data = b & 0xFF;
            if (model.reflectInput) {
                // 反转低 8 位
                int reversed = 0;
                for (int i = 0; i < 8; i++) {
                    if ((data >> i & 1) != 0) {
                        reversed |= 1 << (7 - i);
                    }
                }
                data = reversed;
            }
            // The top byte of the register is XORed with the data byte to pick a table row. With
            // crc 0xFFFF and data 0x80, idx = 0xFF ^ 0x80 = 0x7F.
            int idx = ((crc >> 8) ^ data) & 0xFF;
            crc = ((crc << 8) ^ table[idx]) & 0xFFFF;
        }

        if (model.reflectOutput) {
            // 反转低 16 位
            int reversed = 0;
            for (int i = 0; i < 16; i++) {
                if ((crc >> i & 1) != 0) {
                    reversed |= 1 << (15 - i);
                }
            }
            crc = reversed;
        }
        return crc & 0xFFFF;
    }

    /**
     * 构建指定模型的 256 项查表
     */
    public static int[] buildTable(CrcModel model) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            // Entry i is the remainder of byte i shifted into the high byte after eight
            // shift-and-XOR steps. For XMODEM, i = 1 reaches 0x8000 after seven shifts, and the
            // eighth gives 0x1021.
            int crc = i << 8;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ model.poly) & 0xFFFF;
                } else {
                    crc <<= 1;
                }
            }
            table[i] = crc & 0xFFFF;
        }
        return table;
    }
}
