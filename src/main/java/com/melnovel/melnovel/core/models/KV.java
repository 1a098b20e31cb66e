/*
 * Immutable record of three strings fixed in the constructor; none is checked, so any may be null.
 */
package com.melnovel.melnovel.core.models;

/**
 * 键值对: 编码, 名称, 说明 (如单位, 运动类型)
 */
public final class KV {

    public final String key;
    public final String value;
    public final String desc;

    public KV(String key, String value, String desc) {
        this.key = key;
        this.value = value;
        this.desc = desc;
    }
}
