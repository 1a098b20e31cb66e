/*
 * ErrorObj is an immutable error description with a numeric code, text and a suggestion, plus
 * shared predefined instances.
 */
package com.melnovel.melnovel.core.models;

import java.util.HashMap;
import java.util.Map;

public final class ErrorObj {

    public final Integer code;
    public final String desc;
    public final String suggestion;

    public ErrorObj(Integer code, String desc, String suggestion) {
        this.code = code;
        this.desc = desc;
        this.suggestion = suggestion;
    }

    /**
     * code is turned into a string. Map.ofEntries rejects null values, so a null desc or
     * suggestion throws, and the result is copied into a mutable HashMap.
     */
    public HashMap<String, Object> toMap(){
        return new HashMap<>(Map.ofEntries(
                Map.entry("code", code.toString()),
                Map.entry("desc", desc),
                Map.entry("suggestion", suggestion)));
    }

    public static ErrorObj noRes = new ErrorObj(0xE0, "", "1. 检测设备是否异常关机\n2.检查设备电量是否充足\n3.是否按照流程进行测量");
    public static ErrorObj noFound = new ErrorObj(0xE1, "", "");
    public static ErrorObj writeFail = new ErrorObj(0xF0, "", "");

    public static ErrorObj dataFail = new ErrorObj(0xF1, "", "");

}
