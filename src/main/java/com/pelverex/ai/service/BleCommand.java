/*
 * A command frame waiting in the BLE send queue: its command code, a readable description for the
 * log, the frame bytes, and how often it has been resent.
 */
package com.pelverex.ai.service;

public class BleCommand {
    /** 命令码（如 0x0806） */
    public final int id;
    public final int code;
    public final int cmd;
    /** 日志里显示的说明 */
    public final String name;
    public final String description;
    /** 完整的命令包 */
    public final byte[] payload;
    public int retryCount;

    public BleCommand(int id, String description, byte[] payload) {
        this.id = id;
        this.code = id;
        this.cmd = id;
        this.name = description;
        this.description = description;
        this.payload = payload;
    }
}
