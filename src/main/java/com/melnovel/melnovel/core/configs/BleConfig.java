package com.melnovel.melnovel.core.configs;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

public final class BleConfig {
    // 扫描超时
    public final Integer scanTimer;
    // 断开后重连
    public final boolean reconnect;


    public final Pattern pattern;

    public BleConfig(@Nullable Integer scanTimer) {
        this(
                scanTimer,
                "^[YTM]\\d{0,5}[-\\s_].*|" +
                        "^E(5[12]00Y)(A|C|D1)[-\\s_].*|" +
                        "^(E22017|E263)[-\\s_].*|" +
                        "^(Y163D|Y610B|Y623B|YS-912M|YS-163D)[-\\s_].*|" +
                        "^GLM[-\\s_].*|" +
                        "^MIWD.*|" +
                        "^ATSF[-\\s_].*|" +
                        "^ET28L[-\\s_].*|" +
                        "^YMZ0[12][-\\s_].*\\u0000|" +
                        "^YMZ02[-\\s_].*|" +
                        "^Yasee[-\\s_].*|" +
                        "^YS-(912M|163D).*|" +
                        "^USeed-V3-.*|" +
                        "^WBP[-\\s_].*|" +
                        "^BGM0[12][-\\s_].*|" +
                        "^Inyoung[-\\s_].*|" +
                        "^Y[CS][\\s0]?[12][-\\s_].*"
        );
    }


    public BleConfig(
            @Nullable Integer scanTimer,
            String regexString) {
        this(
                scanTimer,
                regexString,
                true
        );
    }

    public BleConfig(
            @Nullable Integer scanTimer,
            String regexString,
            boolean reconnect
    ) {
        this(
                scanTimer,
                regexString,
                reconnect,
                0
        );
    }

    public BleConfig(
            @Nullable Integer scanTimer,
            String regexString,
            boolean reconnect,
            int reserved
    ) {
        this.scanTimer = scanTimer;
        this.reconnect = reconnect;
        this.pattern = Pattern.compile(regexString);
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public Integer getScanTimer() {
        return scanTimer;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /** 只显示有service的设备 */
    public boolean isFilterWithServices() {
        return false;
    }
}
