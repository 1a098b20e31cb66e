/*
 * Tells whether a KangYun capture mode can be used on this install: "pic" (photo recognition)
 * follows KangYunUI's switch, other modes are not offered.
 */
package check;

import com.kangyun.camera.ui.activity.KangYunUI;

public final class ModeSupport {

    private ModeSupport() {
    }

    public static boolean isAvailable(String mode) {
        return "pic".equals(mode) && KangYunUI.enabled;
    }
}
