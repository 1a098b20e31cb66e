/*
 * Mutable holder pairing a one-byte flag with a text value.
 */
package com.pelverex.ai.service;

public final class TaggedValue {
    public byte flag;
    public String text;
}
