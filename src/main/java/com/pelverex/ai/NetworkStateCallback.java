/*
 * Network callback shared by several owners, with mode choosing both the class that target is cast
 * to and how each event is handled. Modes 0 and 1 pass work to an activity's UI thread, and mode 2
 * keeps the networkAvailable flag on HybridSpeechRecognitionManager, scheduling a switch only when
 * the flag changes. Mode 3 reacts only to loss, mode 4 drives reconnects for VlcVideoFragment, and
 * mode 5 binds the process to the network WifiConnector requested and reports success or failure
 * to its listener. Events a mode does not handle fall through to the superclass method, and UI
 * work goes through runOnUiThread or a Handler rather than running in the callback.
 */
package com.pelverex.ai;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.ui.VlcVideoFragment;
import app.wifi.WifiConnector;

import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.LiveStreamLogger;
import com.pelverex.ai.util.AppSettingsTask;

import callback.BooleanCallback;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    /**
     * Owner of the callback, whose class depends on mode. A mismatched pair fails with
     * ClassCastException on the first event that mode handles.
     */
    public final Object target;

    public NetworkStateCallback(Object obj, int i10) {
        this.mode = i10;
        this.target = obj;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onAvailable(Network network) {
        switch (this.mode) {
            case 0:
                ((DialogueTranslationActivity) this.target).runOnUiThread(new DispatchRunnable2(this, 16));
                return;
            case 1:
                SpeakingPracticeActivity speakingPracticeActivity = (SpeakingPracticeActivity) this.target;
                // The recovery task is posted only when pendingNetworkResume is set; otherwise
                // this mode ignores a newly available network.
                if (speakingPracticeActivity.pendingNetworkResume) {
                    speakingPracticeActivity.runOnUiThread(new NetworkRecoveryTask(this, 1));
                }
                return;
            case 2:
                HybridSpeechRecognitionManager hybridSpeechRecognitionManager = (HybridSpeechRecognitionManager) this.target;
                // The old value is read before the flag is set, so only a change from unavailable
                // to available logs and schedules a switch. A further onAvailable while the flag
                // is already true does nothing.
                boolean z10 = hybridSpeechRecognitionManager.networkAvailable;
                hybridSpeechRecognitionManager.networkAvailable = true;
                if (!z10) {
                    android.util.Log.i("HybridSpeechRecognition", "网络恢复可用");
                    HybridSpeechRecognitionManager.scheduleDelayedSwitch(hybridSpeechRecognitionManager);
                    return;
                }
                return;
            case 4:
                super.onAvailable(network);
                VlcVideoFragment vlcVideoFragment = (VlcVideoFragment) this.target;
                android.util.Log.i("VLCVideoFragment", "直播WiFi网络恢复可用");
                LiveStreamLogger.getInstance().logLiveEvent("NETWORK_RESTORED", "WiFi onAvailable");
                boolean z11 = vlcVideoFragment.maxRetriesReached;
                // A reconnect restarts only when retries had run out, no stop was requested and a
                // player exists. The retry state is then reset, so the recovery task starts again
                // from attempt zero after a 2000 ms delay.
                if (z11 && !vlcVideoFragment.stopRequested && vlcVideoFragment.mediaPlayer != null) {
                    String str = vlcVideoFragment.streamUrl;
                    // streamUrl is dereferenced directly, so it must be non-null here. An empty
                    // URL means there is no stream to reconnect.
                    if (!str.isEmpty()) {
                        vlcVideoFragment.maxRetriesReached = false;
                        vlcVideoFragment.reconnectAttempts = 0;
                        vlcVideoFragment.mainHandler.postDelayed(new app.audio.ui.NetworkRecoveryTask(this, 0), 2000L);
                        return;
                    }
                    return;
                }
                return;
            case 5:
                super.onAvailable(network);
                WifiConnector wifiConnector = (WifiConnector) this.target;
                // bindProcessToNetwork sends this process's new sockets over the requested network
                // before the listener hears TRUE, so the caller can use that network as soon as it
                // is told.
                wifiConnector.connectivityManager.bindProcessToNetwork(network);
                BooleanCallback booleanCallback = wifiConnector.listener;
                // With no listener the success goes unreported, but the process stays bound to the
                // network.
                if (booleanCallback != null) {
                    booleanCallback.onResult(Boolean.TRUE);
                    return;
                }
                return;
            default:
                super.onAvailable(network);
                return;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (this.mode) {
            case 2:
                // Internet capability and validated connection
                boolean z10 = networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(16);
                HybridSpeechRecognitionManager hybridSpeechRecognitionManager = (HybridSpeechRecognitionManager) this.target;
                boolean z11 = hybridSpeechRecognitionManager.networkAvailable;
                // Works like onAvailable but needs both capabilities, e.g. a network that has
                // internet but is not yet validated counts as unavailable. A switch is scheduled
                // only when the value changes.
                hybridSpeechRecognitionManager.networkAvailable = z10;
                if (z11 != z10) {
                    android.util.Log.i("HybridSpeechRecognition", "网络能力变化: hasInternet=" + z10);
                    HybridSpeechRecognitionManager.scheduleDelayedSwitch(hybridSpeechRecognitionManager);
                    return;
                }
                return;
            default:
                super.onCapabilitiesChanged(network, networkCapabilities);
                return;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onLost(Network network) {
        switch (this.mode) {
            case 1:
                ((SpeakingPracticeActivity) this.target).runOnUiThread(new NetworkRecoveryTask(this, 0));
                return;
            case 2:
                HybridSpeechRecognitionManager hybridSpeechRecognitionManager = (HybridSpeechRecognitionManager) this.target;
                boolean z10 = hybridSpeechRecognitionManager.networkAvailable;
                // Only a change from available to lost is logged and schedules a switch.
                hybridSpeechRecognitionManager.networkAvailable = false;
                if (z10) {
                    android.util.Log.i("HybridSpeechRecognition", "网络断开");
                    HybridSpeechRecognitionManager.scheduleDelayedSwitch(hybridSpeechRecognitionManager);
                    return;
                }
                return;
            case 3:
                AppCompatActivity baseActivity = (AppCompatActivity) this.target;
                // Mode 3 handles only onLost: it posts an AppSettingsTask to the activity's UI
                // thread, which needs target to be an AppCompatActivity.
                baseActivity.runOnUiThread(new AppSettingsTask(baseActivity, 1));
                return;
            case 4:
                super.onLost(network);
                VlcVideoFragment vlcVideoFragment = (VlcVideoFragment) this.target;
                android.util.Log.w("VLCVideoFragment", "直播WiFi网络丢失，标记网络不可用");
                LiveStreamLogger.getInstance().logRecovery("网络丢失", "WiFi onLost");
                // On loss the recovery task is posted at once, without touching the retry
                // counters, and only while playback is active and a stream URL is set.
                if (!vlcVideoFragment.stopRequested && vlcVideoFragment.mediaPlayer != null) {
                    String str = vlcVideoFragment.streamUrl;
                    if (!str.isEmpty()) {
                        vlcVideoFragment.mainHandler.post(new app.audio.ui.NetworkRecoveryTask(this, 1));
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onLost(network);
                return;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onUnavailable() {
        switch (this.mode) {
            case 5:
                super.onUnavailable();
                WifiConnector wifiConnector = (WifiConnector) this.target;
                // disconnectNetwork runs before the listener receives FALSE. With no listener the
                // failure goes unreported.
                wifiConnector.disconnectNetwork();
                BooleanCallback booleanCallback = wifiConnector.listener;
                if (booleanCallback != null) {
                    booleanCallback.onResult(Boolean.FALSE);
                    return;
                }
                return;
            default:
                super.onUnavailable();
                return;
        }
    }
}
