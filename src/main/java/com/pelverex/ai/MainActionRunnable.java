/*
 * Binds a fixed step number to a MainActivity so that one step of the main screen's device, Wi-Fi,
 * recording and photo flows can be handed around as a Runnable. run looks up the step by type and
 * calls the matching static method on MainActivity, passing the stored activity. No state is kept
 * beyond these two final fields, so running the same instance again repeats the same step.
 */
package com.pelverex.ai;

public final class MainActionRunnable implements Runnable {
    /**
     * Decides which MainActivity method run calls: values 0 through 28 each have their own case,
     * and every other value goes to the default.
     */
    public final int type;
    /**
     * Passed unchanged as the only argument to each called method.
     */
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each case forwards and returns at once; run itself adds no checks, so any guard, such as
        // for a finished activity, has to live in the called method.
        switch (this.type) {
            case 0:
                // Several cases call different auto-connect methods, so a caller must pick the
                // exact number for the stage it wants.
                MainActivity.invokeAutoConnectToDeviceWifiStageTwo(this.activity);
                return;
            case 1:
                MainActivity.autoConnectToDeviceWifi2(this.activity);
                return;
            case 2:
                MainActivity.invokeShowBleReconnectingState2(this.activity);
                return;
            case 3:
                MainActivity.invokeStartImageRecognitionWithPhotoProcess(this.activity);
                return;
            case 4:
                MainActivity.invokeHandleServicesDiscovered(this.activity);
                return;
            case 5:
                MainActivity.invokeHandleServicesDiscovered2(this.activity);
                return;
            case 6:
                MainActivity.invokeShowBleRestoringState(this.activity);
                return;
            case 7:
                MainActivity.runRequestVideoPreparationWifiInfo(this.activity);
                return;
            case 8:
                MainActivity.runRequestVideoPreparationWifiInfo2(this.activity);
                return;
            case 9:
                MainActivity.invokeTriggerTakePhotoWithVoiceWakeFlow(this.activity);
                return;
            case 10:
                MainActivity.callFinishWifiRestoreFlow62(this.activity);
                return;
            case 11:
                MainActivity.invokeCheckFileTransferIdle(this.activity);
                return;
            case 12:
                MainActivity.invokeDismissPreparationDialog2(this.activity);
                return;
            case 13:
                MainActivity.runFinishWifiRestoreFlow(this.activity);
                return;
            case 14:
                MainActivity.invokeVideoPreparationWifiInfoRequest(this.activity);
                return;
            case 15:
                MainActivity.invokeRequestVideoPreparationWifiInfo(this.activity);
                return;
            case 16:
                MainActivity.invokeStartVideoRecordingFromVoice(this.activity);
                return;
            case 17:
                MainActivity.invokeDisableBleWifiProtection2(this.activity);
                return;
            case 18:
                MainActivity.callAutoConnectToDeviceWifi50(this.activity);
                return;
            case 19:
                MainActivity.invokeEnsureGlassesConnected(this.activity);
                return;
            case 20:
                MainActivity.invokeEnsureDeviceWifiPermissions(this.activity);
                return;
            case 21:
                MainActivity.invokeDisableBleWifiProtection(this.activity);
                return;
            case 22:
                MainActivity.invokeMaybeShowAudioNotReadyDialog(this.activity);
                return;
            case 23:
                MainActivity.forwardVideoPreparationStep(this.activity);
                return;
            case 24:
                MainActivity.runBluetoothScanInternal(this.activity);
                return;
            case 25:
                MainActivity.invokeAutoConnectToDeviceWifi(this.activity);
                return;
            case 26:
                MainActivity.callAutoConnectToDeviceWifi51(this.activity);
                return;
            case 27:
                MainActivity.invokeStartVideoPreparation(this.activity);
                return;
            case 28:
                MainActivity.invokeStartAudioRecordingFromVoice(this.activity);
                return;
            // Catches 29 and any out-of-range value alike, so a wrong type starts the voice photo
            // flow instead of failing.
            default:
                MainActivity.runStartTakePhotoFromVoice(this.activity);
                return;
        }
    }
}
