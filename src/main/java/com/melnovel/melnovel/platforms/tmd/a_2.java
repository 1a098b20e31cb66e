/*
 * Captured arguments of a device Wi-Fi validation request: a is the MainActivity, b the target
 * SSID and c the connection callback that receives the result.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.pelverex.ai.WifiValidationListener;

public final class a_2 implements WifiValidationListener {
    public final Object a;
    public final Object b;
    public final Object c;

    public a_2(Object a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
