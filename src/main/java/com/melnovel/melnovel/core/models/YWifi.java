/*
 * A WiFi network to put a device on: its SSID and password.
 */
package com.melnovel.melnovel.core.models;

public class YWifi {
    public final String ssid;
    public final String password;

    public YWifi(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
