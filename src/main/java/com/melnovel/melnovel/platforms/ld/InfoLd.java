/*
 * Lookup table from a mode code written in decimal, such as "101", to its ErrorObj. Each entry
 * holds its own code and two empty strings.
 */
package com.melnovel.melnovel.platforms.ld;

import com.melnovel.melnovel.core.models.ErrorObj;

import java.util.HashMap;

/**
 * Ld 设备上报的 mode 码: 1-4 为设备错误, 100-104 为状态消息 (key 为十进制码)
 */
public class InfoLd {
    /**
     * Filled once by an instance initializer of an anonymous HashMap subclass; looking up an
     * unlisted code returns null.
     */
    public static final HashMap<String, ErrorObj> errors = new HashMap<String, ErrorObj>() {
        {
            put("1", new ErrorObj(1, "", ""));
            put("2", new ErrorObj(2, "", ""));
            put("3", new ErrorObj(3, "", ""));
            put("4", new ErrorObj(4, "", ""));
            put("100", new ErrorObj(100, "", ""));
            put("101", new ErrorObj(101, "", ""));
            put("102", new ErrorObj(102, "", ""));
            put("103", new ErrorObj(103, "", ""));
            put("104", new ErrorObj(104, "", ""));
        }
    };
}
