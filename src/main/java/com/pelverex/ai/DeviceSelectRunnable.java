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
            case 0: DeviceSelectActivity.clearReconnectingFlag(activity); break;
            case 1: DeviceSelectActivity.onEyeMassagerControlScanTimeout(activity); break;
            case 2: DeviceSelectActivity.openLoginPage(activity); break;
            case 3: DeviceSelectActivity.navigateToType1Page(activity); break;
            case 4: DeviceSelectActivity.navigateToBucketPage(activity); break;
            case 5: DeviceSelectActivity.navigateToRecorderPage(activity); break;
            case 6: DeviceSelectActivity.beginEyeMassagerControlScan(activity); break;
            case 7: DeviceSelectActivity.requestMicrophonePermission(activity); break;
            case 8: DeviceSelectActivity.openConnectDevicePage(activity); break;
            case 9: DeviceSelectActivity.onPrivacyAgreedSetup(activity); break;
            case 10: DeviceSelectActivity.showPrivacyDeclinedAndExit(activity); break;
            case 11: DeviceSelectActivity.startEyeMassagerControlChannelScan(activity); break;
            case 12: DeviceSelectActivity.showMelnovelSearchingToast(activity); break;
            case 13: DeviceSelectActivity.runEyeMassagerScanOnUi(activity); break;
            case 14: DeviceSelectActivity.checkMicrophoneForConnect(activity); break;
            case 15: DeviceSelectActivity.showPrivacyRequiredToast(activity); break;
            default: DeviceSelectActivity.showMelnovelTimeoutToast(activity); break;
        }
    }
}
