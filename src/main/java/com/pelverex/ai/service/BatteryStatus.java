/*
 * One battery report of an earphone: mode tells how many channels are filled (1 single, 2 left
 * and right, 3 also the charging case). Each channel byte packs a charging flag in the high bit and
 * the level in the low seven bits; 255 in the low bits marks a missing channel.
 */
package com.pelverex.ai.service;

public final class BatteryStatus {
    public final int mode;
    public final byte left;
    public final byte right;
    public final byte chargingCase;

    public BatteryStatus(int mode, byte left, byte right, byte chargingCase) {
        this.mode = mode;
        this.left = left;
        this.right = right;
        this.chargingCase = chargingCase;
    }
}
