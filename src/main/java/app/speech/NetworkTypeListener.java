/*
 * Turns telephony display-info changes into a coarse network state on a RecognitionManager.
 * Override types 3, 4 and 5 report 10 and any other reports 5; notifyState ignores a value equal
 * to the current state.
 */
package app.speech;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class NetworkTypeListener extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final RecognitionManager manager;

    public NetworkTypeListener(RecognitionManager recognitionManager) {
        this.manager = recognitionManager;
    }

    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        int overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
        boolean isFiveG = overrideNetworkType == 3 || overrideNetworkType == 4 || overrideNetworkType == 5;
        RecognitionManager.notifyState(this.manager, isFiveG ? 10 : 5);
    }
}
