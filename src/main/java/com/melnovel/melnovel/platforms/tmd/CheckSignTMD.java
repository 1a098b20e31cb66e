/*
 * Appends a two-byte checksum to an outgoing frame: the unsigned sum of every byte from index 3
 * onward, written high byte first after an unchanged copy of the input.
 */
package com.melnovel.melnovel.platforms.tmd;

import base.CheckSign;

/**
 * tmd 校验数据
 */
public class CheckSignTMD extends CheckSign {

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final byte[] sign(byte[] bytes) {
        // Bytes 0–2 are not summed, so a frame of three or fewer bytes gets 0x00,0x00. Example:
        // bytes 0x10 and 0xF0 after index 3 sum to 0x100, giving 0x01,0x00.
        int check = 0;
        for (int i = 3; i < bytes.length; i++) {
            check = check + (bytes[i] & 255);
        }
        byte[] bx = new byte[bytes.length + 2];
        System.arraycopy(bytes, 0, bx, 0, bytes.length);
        bx[bytes.length] = (byte) ((check >> 8) & 255);
        bx[bytes.length + 1] = (byte) ((check) & 255);
        return bx;
    }

}
