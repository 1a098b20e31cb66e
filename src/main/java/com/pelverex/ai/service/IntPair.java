/*
 * Mutable holder for two int values, first and second, with no behavior.
 */
package com.pelverex.ai.service;

public final class IntPair {
    public int first;
    public int second;
}
