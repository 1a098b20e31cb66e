/*
 * Turns an integer action code into a Runnable that calls one static method of
 * DeviceSelectActivity on the activity it was built with, so a single class serves every deferred
 * task that screen posts. The code is fixed at construction and read once per run, so the same
 * instance runs the same step each time.
 */
package com.pelverex.ai;

public final class DeviceSelectRunnable implements Runnable {
    public final int action;
    public final DeviceSelectActivity activity;

    public DeviceSelectRunnable(DeviceSelectActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 15 each map to one method. Any other value, whether negative or 16 and up,
        // falls to the default branch and shows the timeout toast, so a new code must get its own
        // case before the default.
        DeviceSelectActivity activity = this.activity; switch (action) {
            case 0: activity.clearReconnectingFlag(); break;
            case 1: activity.onEyeMassagerControlScanTimeout(); break;
            case 2: activity.openLoginPage(); break;
            case 3: activity.navigateToBlankActivity1(); break;
            case 4: activity.navigateToBucketActivity(); break;
            case 5: activity.navigateToRecorderActivity(); break;
            case 6: activity.startEyeMassagerControlChannelScanInternal(); break;
            case 7: activity.requestMicrophonePermission(); break;
            case 8: activity.openConnectDeviceActivity(); break;
            case 9: activity.onPrivacyAgreedSetup(); break;
            case 10: activity.showPrivacyDeclinedAndExit(); break;
            case 11: activity.startEyeMassagerControlChannelScan(); break;
            case 12: activity.showMelnovelSearchingToast(); break;
            case 13: activity.postEyeMassagerScanTimeoutOnUi(); break;
            case 14: activity.checkAndRequestMicrophoneForConnect(); break;
            case 15: activity.showPrivacyRequiredToast(); break;
            default: activity.showMelnovelTimeoutToast(); break;
        }
    }
}
