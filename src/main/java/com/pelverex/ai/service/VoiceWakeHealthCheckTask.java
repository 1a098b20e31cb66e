/*
 * Does one of three jobs for the voice wake service, chosen by mode. Modes 0 and 1 clear the stop
 * or start retry pending flag and start recognition when it is still requested. Any other mode is
 * a 30-second watchdog posted on the service handler. It refreshes lastEventTime while the
 * recognizer engine is active and otherwise restarts recognition. It also recovers a stuck BLE
 * command queue and restores the Bluetooth SCO link when the app returns to the foreground.
 */
package com.pelverex.ai.service;

import android.os.SystemClock;
import android.util.Log;

public final class VoiceWakeHealthCheckTask implements Runnable {
    public final int mode;
    public final VoiceWakeForegroundService service;

    public VoiceWakeHealthCheckTask(VoiceWakeForegroundService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                service.stopRetryPending = false;
                if (service.recognitionRequested) {
                    service.startRecognition();
                    return;
                }
                return;
            case 1:
                service.startRetryPending = false;
                if (service.recognitionRequested) {
                    service.startRecognition();
                    return;
                }
                return;
            default:
                if (!service.recognitionRequested) {
                    // Returning here without posting again ends the watchdog loop; it runs again
                    // only if it is posted anew.
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                HybridSpeechRecognitionManager activeEngine = service.recognizer;
                if (activeEngine != null && activeEngine.isEngineActive()) {
                    service.lastEventTime = now;
                } else {
                    long timeSinceLastEvent = now - service.lastEventTime;
                    // Past 120 s idle, the service's error state is reset before starting. Under
                    // that, recognition is restarted only when no external recording is active;
                    // during one, short gaps are left alone.
                    if (timeSinceLastEvent > 120000) {
                        Log.w("VoiceWakeForegroundService", "健康检查：识别已停止超过" + (timeSinceLastEvent / 1000) + "秒，强制重启");
                        VoiceWakeForegroundService.restartAfterErrors(service);
                        service.startRecognition();
                    } else if (!service.externalRecordingActive) {
                        Log.i("VoiceWakeForegroundService", "健康检查：识别未运行，尝试启动");
                        service.startRecognition();
                    }
                }
                // A send flagged as in progress while commands still wait in the queue is treated
                // as stuck and recovered.
                if (BleCommandSender.正在发送 && BleCommandSender.commandQueue.size() > 0) {
                    BleCommandSender.recoverStuckSend("health_check_queue_stuck");
                }
                boolean foreground = VoiceWakeForegroundService.isAppInForeground();
                // foregroundStarted holds whether the previous check saw the app in the background
                // (it is set below). So SCO is restored only on the first check after a return to
                // the foreground, not every 30 s.
                if (foreground && service.foregroundStarted) {
                    Log.i("VoiceWakeForegroundService", "检测到App回到前台，尝试恢复SCO音频连接");
                    BluetoothScoManager bluetooth = App.getInstance().getSystemBluetoothManager();
                    if (bluetooth != null) {
                        boolean inScoMode = bluetooth.isCompatModeActive();
                        // While compatibility mode is active, SCO is left alone. Otherwise it is
                        // reconnected only for a connected device whose audio profile is up and
                        // that has no SCO link yet.
                        if (inScoMode) {
                            Log.d("SystemBluetoothManager", "兼容模式生效中，暂不恢复SCO，reason=" + bluetooth.describeCompatReasons());
                        } else if (bluetooth.connectedDevice != null && bluetooth.audioProfileConnected && !bluetooth.audioConnected) {
                            Log.i("SystemBluetoothManager", "App回到前台，恢复SCO音频连接");
                            bluetooth.onAudioConnectionEstablished(bluetooth.connectedDevice);
                        }
                    }
                }
                service.foregroundStarted = !foreground;
                service.handler.postDelayed(this, 30000);
                return;
        }
    }
}
