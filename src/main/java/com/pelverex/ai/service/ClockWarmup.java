/*
 * Constructing an instance reads the system clock three times and keeps no reading.
 */
package com.pelverex.ai.service;

public final class ClockWarmup {
    public ClockWarmup() {
        // 读取系统时间，返回值未使用
        System.currentTimeMillis();
        System.currentTimeMillis();
        System.currentTimeMillis();
    }
}
