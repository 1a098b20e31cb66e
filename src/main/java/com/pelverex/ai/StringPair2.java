/*
 * An immutable pair of two strings, first and second, set once in the constructor.
 */
package com.pelverex.ai;

public final class StringPair2 {
    public final String first;
    public final String second;

    public StringPair2(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
