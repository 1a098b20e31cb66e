/*
 * Immutable holder of two strings, either of which may be null.
 */
package com.pelverex.ai.service;

public final class StringPair2 {
    public final String first;
    public final String second;

    public StringPair2(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
