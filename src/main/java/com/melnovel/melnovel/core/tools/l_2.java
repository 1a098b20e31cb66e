/*
 * Project SDK log level (alpha), read before writing debug lines.
 */
package com.melnovel.melnovel.core.tools;

public final class l_2 {

    /** 日志级别，0 为默认。 */
    public static int alpha = 0;

    private l_2() {
    }
}
