/*
 * Hands the current user's profile to the device manager on its worker thread: the manager keeps
 * it as the settings (units, body data) it applies to the scales.
 */
package listeners;

import app.logging.Callback2;

import cn.galvilio.icdevicemanager.DeviceManager;

import icinfo.UserProfile2;

public final class ResponseListener implements Callback2 {
    public final DeviceManager manager;
    public final int kind;
    public final UserProfile2 profile;

    public ResponseListener(DeviceManager manager, int kind, UserProfile2 profile) {
        this.manager = manager;
        this.kind = kind;
        this.profile = profile;
    }

    @Override
    public void invoke() {
        manager.deviceSettings = profile;
    }
}
