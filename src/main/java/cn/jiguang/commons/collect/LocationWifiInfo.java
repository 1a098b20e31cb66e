/*
 * Plain record of one Wi‑Fi network (state, SSID, signal level, MAC address and time). Callers set
 * the public fields directly, and toString formats them for logs.
 */
package cn.jiguang.commons.collect;

import text.Strings;

public final class LocationWifiInfo {
    public String state;
    public String ssid;
    public int level;
    public String macAddress;
    public long time;

    public String toString() {
        return Strings.concat(new StringBuilder("JLocationWifiInfo{time=").append(time)
                .append(", ssid='").append(ssid)
                .append("', state='").append(state)
                .append("', level=").append(level)
                .append(", macAddress='"), macAddress, "'}");
    }
}
