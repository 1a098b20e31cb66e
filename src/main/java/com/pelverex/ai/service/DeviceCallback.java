/*
 * Declares the callbacks a device session reports to. They cover discovery, connection state and
 * failures, start and stop, recognized, spoken and translated text, raw instruction data, progress
 * and timestamps. Setters for mode, config, model, listener and visible, enabled or loading state
 * complete it.
 */
package com.pelverex.ai.service;

import audio.AudioPacket;
import wakeup.WakeupResult;

public interface DeviceCallback {
    void onDeviceFound(String deviceName);

    void setMode(int mode);

    void onStart();

    void onStop();

    void onTextRecognized(String text);

    void onTextSpoken(String json);

    void onResult(TaggedValue result);

    void onInfo(String info);

    void onDataReceived(int instruction, int partCount, byte[] data);

    void clearResults();

    void onTranslated(String original, String translated, boolean isPartial);

    void setConfig(AudioPacket packet);

    void setModel(WakeupResult model);

    void onDisconnected2();

    void addListener(ServiceListener listener);

    void onConnectFailed(String address);

    void onUserInput(String text);

    void onCancel2();

    void showError(String message);

    void onRetry();

    void showToast(String message);

    void onProgress(int current);

    void showMessage(String message);

    void setCallback(PackedSize callback);

    void setVisible(boolean visible);

    void showStatus(String status);

    void resetState();

    void onTimestamp(int start, int end, long duration);

    void setEnabled(boolean enabled);

    void setLoading(boolean isLoading);

    void setConnectionState(int state);

    // Further device notifications (AP password, P2P name and MAC, operation API, battery, earphone
    // link, disk capacity API); implementers that do not handle them ignore them.
    default void onApPassword(String password) {}

    default void onP2pName(String p2pName) {}

    default void onLatestApi(String api) {}

    default void onDiskCapacityApi(String api) {}

    default void onConnected() {}

    default void onUserInput2(String macAddress) {}

    default void addListener(BatteryStatus status) {}
}
