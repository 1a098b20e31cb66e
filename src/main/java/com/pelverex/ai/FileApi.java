/*
 * Device file API used after an import (RequestResultTask's file mode): the device's Wi-Fi API
 * address, a blocking HTTP DELETE, and the helpers that turn a device file URL into the path to
 * delete over HTTP and the file uid to delete over BLE.
 */
package com.pelverex.ai;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileApi {
    /** 设备 WiFi 文件接口地址，如 http://192.168.4.1/api/files */
    public String deviceApiUrl;
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** 地址中的路径部分（以 / 开头）；不是完整 URL 时原样返回，空值返回 null */
    public static String extractFileName(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String u = url.trim();
        int scheme = u.indexOf("://");
        if (scheme < 0) return u;
        int slash = u.indexOf('/', scheme + 3);
        return slash >= 0 ? u.substring(slash) : null;
    }

    /** 文件 uid：去掉目录、参数和扩展名后的文件名 */
    public static String extractFileUid(String fileName) {
        if (fileName == null) return null;
        String name = fileName.trim();
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return name.isEmpty() ? null : name;
    }

    /** 一个文件（uid 或地址）在设备上要用 BLE 删除的 uid */
    public static ArrayList<String> collectFileUids(String fileRef) {
        ArrayList<String> uids = new ArrayList<>();
        String uid = extractFileUid(fileRef);
        if (uid != null) uids.add(uid);
        return uids;
    }

    /** 设备文件地址可尝试 HTTP 删除的路径 */
    public static ArrayList<String> listDownloadPaths(String deviceUrl) {
        ArrayList<String> paths = new ArrayList<>();
        String path = extractFileName(deviceUrl);
        if (path != null && path.startsWith("/")) paths.add(path);
        return paths;
    }

    /** 同步发送 HTTP DELETE，2xx 视为成功（须在后台线程调用） */
    public boolean httpDelete(String url) {
        try (Response response = httpClient.newCall(new Request.Builder().url(url).delete().build()).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            android.util.Log.w("FileFragment", "HTTP DELETE失败: " + url + ", " + e.getMessage());
            return false;
        }
    }
}
