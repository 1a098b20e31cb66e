package com.pelverex.ai.service;

import org.json.JSONObject;

public interface JsonCallback {

    /**
     * 收到JSON数据
     * @param json JSON对象
     */
     void onJsonReceived(JSONObject json);
}
