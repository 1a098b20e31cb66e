/*
 * Packs a single file into a ZIP archive with a ".zip" suffix, written beside the source, and
 * returns the archive's absolute path. A missing path or a directory throws
 * IllegalArgumentException. An existing archive with that name is overwritten.
 */
package com.melnovel.melnovel.core.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class FileZipper {

    public static String zip(String sourceFile) throws IOException {
        File sf = new File(sourceFile);
        if (!sf.exists() || !sf.isFile()) {
            throw new IllegalArgumentException("Source file not exist: " + sourceFile);
        }

        // A bare relative name has no parent, and the File constructor then resolves the archive
        // relative to the working directory.
        File zipFile = new File(sf.getParent(), sf.getName() + ".zip");

        byte[] buffer = new byte[65536];

        // ZIP 压缩：输入大文件 -> 流式读取 -> 写入 zip 输出流
        try (FileInputStream fis = new FileInputStream(sf);
             BufferedInputStream bis = new BufferedInputStream(fis, 65536);
             FileOutputStream fos = new FileOutputStream(zipFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 65536);
             ZipOutputStream zos = new ZipOutputStream(bos)) {

            // The archive holds one entry, named after the source file without its directory.
            ZipEntry entry = new ZipEntry(sf.getName());
            entry.setSize(sf.length());
            zos.putNextEntry(entry);

            int n;
            while ((n = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, n);
            }

            zos.closeEntry();
        }

        return zipFile.getAbsolutePath();
    }
}
