/*
 * Holds metadata for one audio file and decodes little-endian integers from byte arrays.
 */
package com.pelverex.ai.service;

import java.io.File;

public final class AudioFileInfo {
    public long lastModified;

    public static int readLittleEndian(int start, int bytes, byte[] data) {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            // Byte i is shifted left by 8*i, so {0x10, 0x27} gives 0x2710, which is 10000.
            value |= (data[start + i] & 0xFF) << (8 * i);//小端序解析
        }
        return value;
    }
    public File file;
    public String fileName;
    public String mimeType;
    public long fileSize;
    public long createdAt;
}
