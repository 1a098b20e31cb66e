/*
 * One file of the glasses' album (as the device's file list gives it: name, size, url, thumbnail),
 * with the local path once it is downloaded or imported.
 */
package com.pelverex.ai.fragment;

import org.json.JSONObject;

public class FileItem {
    /** 设备上的文件名 */
    public String name;
    /** 下载保存时使用的文件名（默认同 name） */
    public String fileName;
    /** 设备上的地址 */
    public String url;
    /** 缩略图地址 */
    public String thumbnail;
    /** 本地文件路径（未下载时为 null） */
    public String path;
    /** 本地内容 Uri 的文本形式（来自相册时） */
    public String uri;
    /** 文件大小（字节） */
    public long size;
    /** 下载时应收到的字节数 */
    public long expectedSize;

    public FileItem() {
    }

    public FileItem(String name, long size, String url, String thumbnail) {
        this.name = name;
        this.fileName = name;
        this.size = size;
        this.expectedSize = size;
        this.url = url;
        this.thumbnail = thumbnail;
    }

    /** 文件列表里的一项：{"name":..,"size":..,"url":..,"thumbnail":..} */
    public static FileItem fromJson(JSONObject json) {
        return new FileItem(json.optString("name", ""), json.optLong("size", 0L),
                json.optString("url", ""), json.optString("thumbnail", ""));
    }
}
