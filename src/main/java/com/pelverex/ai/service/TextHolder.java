/*
 * A mutable holder for one string, whose text field starts as null.
 */
package com.pelverex.ai.service;

/**
 * 可变文本持有者。
 */
public final class TextHolder {
    public String text;
}
