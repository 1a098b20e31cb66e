/*
 * Project shared context holder of the device SDK: h returns the one instance, whose d is the
 * application context (set on first use from App).
 */
package P1;

import com.pelverex.ai.service.App;

public final class t_2 {
    private static final t_2 INSTANCE = new t_2();

    public Object d;

    private t_2() {
    }

    public static synchronized t_2 h() {
        if (INSTANCE.d == null) {
            INSTANCE.d = App.getInstance();
        }
        return INSTANCE;
    }
}
