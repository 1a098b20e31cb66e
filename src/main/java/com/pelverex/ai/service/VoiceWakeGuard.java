/*
 * A process-wide singleton that decides whether voice wake recognition should run and drives the
 * foreground service through command intents. Recognition is wanted only while a BLE device is
 * connected and the app's equipment kind is in ALLOWED_KINDS, and never while the microphone is
 * leased. evaluateAndApply compares that condition with recognitionStarted. It then either sends
 * START_SERVICE and START_RECOGNITION, or calls stopRecognition to send STOP_RECOGNITION and
 * RESET_TO_VOSK. Either way it updates the floating view's status text. appContext must be set
 * before evaluation sends anything.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelverex.ai.view.VoiceCommandView;

import java.util.Set;

public final class VoiceWakeGuard {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    public static volatile VoiceWakeGuard instance;

    public Context appContext;
    /**
     * Tracks what the guard last commanded, not the service's actual state; it prevents repeated
     * start or stop intents.
     */
    public boolean recognitionStarted;
    public boolean ready;

    // 麦克风租约标志位：外部模块请求/释放麦克风时设置
    // true=有外部模块使用麦克风，语音识别应暂停；false=麦克风空闲，可正常监听
    public volatile boolean micLeased;

    /** App 注册 BLE 连接回调后置位，避免重复注册 */
    public boolean bleCallbackRegistered;

    /** BLE 已连接时允许启用语音识别的 equipmentKind 集合 */
    public static final Set<Integer> ALLOWED_KINDS;

    public static VoiceWakeGuard getInstance() {
        if (instance == null) {
            synchronized (VoiceWakeGuard.class) {
                if (instance == null) {
                    VoiceWakeGuard g = new VoiceWakeGuard();
                    g.recognitionStarted = false;
                    g.ready = false;
                    g.micLeased = false;
                    instance = g;
                }
            }
        }
        return instance;
    }

    /** 启动守卫：按当前 BLE 状态做一次评估 */
    public void start() {
        evaluateAndApply();
    }

    /** 检查条件并决定启动/停止识别 */
    public void evaluateAndApply() {
        // 麦克风租约期间不评估，保持当前状态
        if (micLeased) {
            android.util.Log.d("VoiceWakeGuard", "麦克风租约在外，跳过本次评估");
            return;
        }
        if (appContext == null) {
            android.util.Log.w("VoiceWakeGuard", "evaluateAndApply: appContext 为空，跳过");
            return;
        }
        // Without the app instance or a connected BLE device the condition stays false, which
        // stops recognition if it was started.
        boolean conditionMet = false;
        App app = App.getInstance();
        if (app != null) {
            BleConnectionManager ble = app.getBleConnectionManager();
            if (ble != null && ble.isConnected()) {
                int kind = app.getEquipmentKind();
                // For example, a connected device of kind 6 is allowed, while kind 4 is not.
                conditionMet = ALLOWED_KINDS.contains(kind);
                android.util.Log.d("VoiceWakeGuard", "BLE连接检查: connected=" + ble.isConnected()
                        + ", equipmentKind=" + kind + ", allowed=" + conditionMet);
            }
        }

        if (conditionMet && !recognitionStarted) {
            android.util.Log.i("VoiceWakeGuard", "启动语音识别（条件满足）");
            // The service is started before recognition is requested, as two separate intents sent
            // in that order.
            Intent startServiceIntent = new Intent(appContext, VoiceWakeForegroundService.class);
            startServiceIntent.setAction("com.pelverex.ai.action.voice.START_SERVICE");
            VoiceWakeForegroundService.startForegroundServiceSafely(appContext, startServiceIntent);
            Intent startRecognitionIntent = new Intent(appContext, VoiceWakeForegroundService.class);
            startRecognitionIntent.setAction("com.pelverex.ai.action.voice.START_RECOGNITION");
            VoiceWakeForegroundService.startForegroundServiceSafely(appContext, startRecognitionIntent);
            recognitionStarted = true;
            App appInst = App.getInstance();
            if (appInst != null) {
                VoiceCommandView draggable = appInst.getDraggableComponent();
                if (draggable != null) {
                    draggable.statusText.setText("实时语音识别中...");
                }
            }
        } else if (!conditionMet && recognitionStarted) {
            stopRecognition();
        }
    }

    /**
     * 麦克风租约：外部模块请求/释放麦克风使用权。
     * true=有外部模块使用麦克风，语音识别应暂停；false=麦克风空闲，可正常监听。
     * <p>
     * 设置 true 时立即停止识别；设置 false 时触发重新评估。
     * </p>
     */
    public void setMicLeased(boolean busy) {
        // Repeated calls with the same value return early, so each change of lease causes at most
        // one stop or one evaluation.
        if (this.micLeased == busy) return;
        this.micLeased = busy;
        android.util.Log.i("VoiceWakeGuard", "麦克风租约 = " + busy);
        if (busy) {
            // 麦克风被占用，立即停止语音识别
            stopRecognition();
        } else {
            // 麦克风释放，重新评估是否应启动语音识别
            evaluateAndApply();
        }
    }

    public void stopRecognition() {
        // A stop when nothing was started sends no intents and leaves the view untouched.
        if (!recognitionStarted) return;
        android.util.Log.i("VoiceWakeGuard", "停止语音识别（条件不满足）");
        Intent stopIntent = new Intent(appContext, VoiceWakeForegroundService.class);
        stopIntent.setAction("com.pelverex.ai.action.voice.STOP_RECOGNITION");
        VoiceWakeForegroundService.startForegroundServiceSafely(appContext, stopIntent);
        Intent resetIntent = new Intent(appContext, VoiceWakeForegroundService.class);
        resetIntent.setAction("com.pelverex.ai.action.voice.RESET_TO_VOSK");
        VoiceWakeForegroundService.startForegroundServiceSafely(appContext, resetIntent);
        recognitionStarted = false;
        App appInst = App.getInstance();
        if (appInst != null) {
            VoiceCommandView draggable = appInst.getDraggableComponent();
            if (draggable != null) {
                // The view returns to idle with the disconnected message even when the stop came
                // from a microphone lease.
                draggable.returnToIdle("蓝牙设备已断开");
                draggable.statusText.setText("等待蓝牙连接...");
            }
        }
    }

    static {
        // The set is built once and wrapped as unmodifiable, so contains checks from any thread
        // see a fixed set.
        java.util.Set<Integer> s = new java.util.HashSet<>();
        s.add(1);
        s.add(2);
        s.add(3);
        s.add(6);
        s.add(8);
        ALLOWED_KINDS = java.util.Collections.unmodifiableSet(s);
    }

}
