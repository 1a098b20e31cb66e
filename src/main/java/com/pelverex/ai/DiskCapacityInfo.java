/*
 * Disk capacity of the glasses as read from the device Wi-Fi API: total, used and free bytes.
 */
package com.pelverex.ai;

public final class DiskCapacityInfo {
    public final long totalBytes;
    public final long usedBytes;
    public final long freeBytes;

    public DiskCapacityInfo(long totalBytes, long usedBytes, long freeBytes) {
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
        this.freeBytes = freeBytes;
    }
}
