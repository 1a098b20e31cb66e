/*
 * A small holder tagged with a kind. Kind 9 is the callback of the room-invitation acceptance
 * sent from App (it logs whether the response went out); kind 3 is one GL uniform entry of a
 * shader program; ServiceTask's serial read loop takes one as its payload.
 */
package device;

import android.util.Log;

public class DeviceInfo implements com.pelverex.ai.util.JsonCallback {
    public final int kind;

    public DeviceInfo(int kind) {
        this.kind = kind;
    }

    public void onText(String text) {
        Log.d("DeviceInfo", "邀请响应: " + text);
    }

    public void onPartialText(String text) {
        Log.w("DeviceInfo", "邀请响应: " + text);
    }
}
