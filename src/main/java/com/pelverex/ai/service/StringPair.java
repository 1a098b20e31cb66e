/*
 * An immutable pair of two strings that does not override equality or hashing.
 */
package com.pelverex.ai.service;

// 基本字符串键值对
public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
