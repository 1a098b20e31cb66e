/*
 * Four public, mutable logging switches: a master open flag plus separate flags for sent, received
 * and raw data. The factories are presets ranging from all off to all on.
 */
package com.melnovel.melnovel.core.configs;

public class LogConfig {

    public boolean open;
    public boolean openSend;
    public boolean openReceive;
    public boolean openRaw;

    public LogConfig(boolean open, boolean openSend, boolean openReceive, boolean openRaw) {
        this.open = open;
        this.openSend = openSend;
        this.openReceive = openReceive;
        this.openRaw = openRaw;
    }

    public static LogConfig off() {
        return new LogConfig(
                false,
                false,
                false,
                false);
    }

    public static LogConfig defaultConfig() {
        return new LogConfig(
                true,
                false,
                false,
                false);
    }
    public static LogConfig debug() {
        return new LogConfig(
            true,
            true,
            true,
            true);
    }

    /**
     * Same as debug() except that openRaw stays false; defaultConfig() turns on only the master
     * flag.
     */
    public static LogConfig normal() {
        return new LogConfig(
            true,
            true,
            true,
            false);
    }
}
