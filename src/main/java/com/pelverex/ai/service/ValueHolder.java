/*
 * A mutable holder of one value, shared between a request and the runnable that later reads it.
 */
package com.pelverex.ai.service;

public final class ValueHolder {
    public Object value;
}
