/*
 * The HTTP service the project's retrofit form (ScanResultHandler.createApi) makes a proxy of.
 * Each method is a POST to the base URL plus the method's name, with the headers and the body
 * given (N_2).
 */
package network;

import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;

public interface NetworkApi {
    /** 上传试纸照片 (JSON: testeeId, appName, postId, imageData...)，应答为识别结果 JSON */
    Call uploadImage(Map<String, String> headers, RequestBody body);
}
