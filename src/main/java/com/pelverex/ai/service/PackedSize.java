/*
 * Holds a width and a height as shorts plus one byte of flags.
 */
package com.pelverex.ai.service;

public final class PackedSize
{
    public byte flags;
    public short height;
    public short width;
}
