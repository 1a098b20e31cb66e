/*
 * Result codes of the YC band's replies as ErrorObj entries: 0 success, 1 no data, -1 no answer
 * after the retries (or a CRC16 status), and the status bytes 0xFB to 0xFE that the band sends for
 * a rejected frame, which reach the listener as the signed byte (-5 to -2).
 */
package com.melnovel.melnovel.platforms.yucheng;

import com.melnovel.melnovel.core.models.ErrorObj;

import java.util.HashMap;

final class ErrorYc {
    public static final HashMap errors = new HashMap<Integer, ErrorObj>() {{
        put(0, new ErrorObj(0, "成功", ""));
        put(1, new ErrorObj(1, "无数据", ""));
        put(-1, new ErrorObj(-1, "设备无响应或CRC16校验错误", "请确认设备已连接并在附近，然后重试"));
        put(-5, new ErrorObj(-5, "不支持的Command ID", ""));
        put(-4, new ErrorObj(-4, "不支持的Key", ""));
        put(-3, new ErrorObj(-3, "Length错误", ""));
        put(-2, new ErrorObj(-2, "Data错误", ""));
    }};

    private ErrorYc() {
    }
}
