/*
 * Routes a click on the device selection screen to one of DeviceSelectActivity's static handlers,
 * passing along the activity and the clicked view. The handler is chosen by the action number
 * fixed at construction. One listener class serves every button, so each button's behaviour
 * depends only on the number it was built with.
 */
package com.pelverex.ai;

import android.view.View;

/** 设备选择页的点击分发：按 action 序号转到对应的处理方法。 */
public final class DeviceSelectClickListener implements View.OnClickListener {
    public final int action;
    public final DeviceSelectActivity activity;

    public DeviceSelectClickListener(DeviceSelectActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: DeviceSelectActivity.onConnectDeviceClick(activity, view); break;
            case 1: DeviceSelectActivity.onGlassesClick(activity, view); break;
            case 2: DeviceSelectActivity.onHealthDetectorClick(activity, view); break;
            case 3: DeviceSelectActivity.onDeviceCardClick(activity, view); break;
            case 4: DeviceSelectActivity.onEarphoneClick(activity, view); break;
            case 5: DeviceSelectActivity.onRingFeatureClick(activity, view); break;
            case 6: DeviceSelectActivity.onBloodPressureClick(activity, view); break;
            case 7: DeviceSelectActivity.onRecorderClick(activity, view); break;
            case 8: DeviceSelectActivity.onEyeMassagerClick(activity, view); break;
            case 9: DeviceSelectActivity.onUnderDevelopmentClick(activity, view); break;
            case 10: DeviceSelectActivity.onGuideClick(activity, view); break;
            case 11: DeviceSelectActivity.onBucketClick(activity, view); break;
            // Any action outside 0 to 11, negatives included, goes to
            // onClassicPermissionCancelClick.
            default: DeviceSelectActivity.onClassicPermissionCancelClick(activity, view); break;
        }
    }
}
