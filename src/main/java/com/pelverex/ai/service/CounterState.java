/*
 * Mutable holder of a single int counter that starts at zero.
 */
package com.pelverex.ai.service;

public final class CounterState {
    public int value;

    public CounterState() {
    }
}
