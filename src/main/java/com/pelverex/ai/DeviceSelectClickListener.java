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
            case 0: activity.onConnectDeviceClick(view); break;
            case 1: activity.onGlassesClick(view); break;
            case 2: activity.onHealthDetectorClick(view); break;
            case 3: activity.onAiFeatureClick(view); break;
            case 4: activity.onEarphoneClick(view); break;
            case 5: activity.onRingFeatureClick(view); break;
            case 6: activity.onBloodPressureClick(view); break;
            case 7: activity.onRecorderClick(view); break;
            case 8: activity.onEyeMassagerClick(view); break;
            case 9: activity.onUnderDevelopmentClick(view); break;
            case 10: activity.onGuideClick(view); break;
            case 11: activity.onBucketClick(view); break;
            // Any action outside 0 to 11, negatives included, goes to
            // onClassicPermissionCancelClick.
            default: activity.onClassicPermissionCancelClick(view); break;
        }
    }
}
