/*
 * Shared context holder of the device SDK: getInstance returns the one instance, whose context is
 * the application context (set on first use from App).
 */
package P1;

import com.pelverex.ai.service.App;

public final class SdkContextHolder {
    private static final SdkContextHolder INSTANCE = new SdkContextHolder();

    public Object context;

    private SdkContextHolder() {
    }

    public static synchronized SdkContextHolder getInstance() {
        if (INSTANCE.context == null) {
            INSTANCE.context = App.getInstance();
        }
        return INSTANCE;
    }
}
