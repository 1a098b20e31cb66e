/*
 * Holds defaultValue, which the static initializer always sets to 0.
 */
package com.pelverex.ai.util;

import java.util.Random;

public abstract class Defaults {
    public static final int defaultValue;

    static {
        defaultValue = 0;
        new Random();
    }
}
