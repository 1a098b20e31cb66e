/*
 * Receives the outcome of a Wi-Fi network request and passes it to a waiting caller through shared
 * objects. On success it binds the whole process to the network, stores the network in networkRef,
 * sets availableFlag and releases readyLatch. On failure it sets unavailableFlag and also releases
 * the latch, so a thread waiting on readyLatch wakes either way and can check the flags. For the
 * device's own hotspot (deviceWifi), it also records the network, this callback and the SSID on
 * the MainActivity.
 */
package com.pelverex.ai;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * WiFi网络回调 - 将进程绑定到可用的WiFi网络，并记录设备热点WiFi网络
 */
public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final ConnectivityManager connectivityManager;
    public final CountDownLatch readyLatch;
    public final String ssid;
    public final AtomicBoolean unavailableFlag;
    public final boolean deviceWifi;
    public final boolean hiddenSsid;
    public final AtomicBoolean availableFlag;
    /**
     * Raw-typed holder that receives the Network passed to onAvailable, for the caller to read
     * once the latch opens.
     */
    public final AtomicReference networkRef;

    public WifiNetworkCallback(MainActivity activity, String ssid, boolean deviceWifi, boolean hiddenSsid, ConnectivityManager connectivityManager, AtomicReference networkRef, AtomicBoolean availableFlag, CountDownLatch readyLatch, AtomicBoolean unavailableFlag) {
        this.activity = activity;
        this.ssid = ssid;
        this.deviceWifi = deviceWifi;
        this.hiddenSsid = hiddenSsid;
        this.connectivityManager = connectivityManager;
        this.networkRef = networkRef;
        this.availableFlag = availableFlag;
        this.readyLatch = readyLatch;
        this.unavailableFlag = unavailableFlag;
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        Log.d("MainActivity", "方法1 - WiFi网络可用: " + network + ", ssid=" + ssid + ", isDeviceWifi=" + deviceWifi + ", hiddenSsid=" + hiddenSsid);
        // After this binding, network traffic from this process goes over this Wi-Fi network
        // instead of the system default.
        connectivityManager.bindProcessToNetwork(network);
        networkRef.set(network);
        availableFlag.set(true);
        if (deviceWifi) {
            MainActivity.setDeviceWifiNetwork(activity, network);
            MainActivity.setDeviceWifiNetworkCallback(activity, this);
            MainActivity.setActiveDeviceWifiSsid(activity, ssid);
        }
        // The latch is counted down last, so the reference and flag are both set before the
        // waiting thread resumes.
        readyLatch.countDown();
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        LogHelper.AppLogger.logEvent((new StringBuilder()).append("方法1 - WiFi网络丢失: ").append(network).append(", ssid="), ssid, "MainActivity");
        // The stored device network is cleared only when the lost network equals it. A loss
        // reported for any other network leaves the record unchanged.
        if (deviceWifi && network.equals(MainActivity.getDeviceWifiNetwork(activity))) {
            MainActivity.setDeviceWifiNetwork(activity, null);
        }
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        unavailableFlag.set(true);
        Log.w("MainActivity", "方法1 - 指定WiFi不可用: " + ssid + ", hiddenSsid=" + hiddenSsid);
        readyLatch.countDown();
    }
}
