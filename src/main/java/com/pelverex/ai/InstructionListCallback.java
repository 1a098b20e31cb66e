/*
 * Handles the reply to the instruction-manual list request and hands every outcome back to
 * InstructionListActivity on its UI thread. Network errors, non-2xx statuses, a business code
 * other than "0" and parse failures each post a different runnable, so the screen can tell them
 * apart. A successful reply is unwrapped from any surrounding HTML, parsed with the activity's
 * Gson instance and converted into a list of InstructionListEntity.
 */
package com.pelverex.ai;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 获取说明书列表 okhttp 回调
 */
public final class InstructionListCallback implements Callback {
    public final InstructionListActivity activity;

    public InstructionListCallback(InstructionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e("InstructionList",
                "获取说明书列表失败: " + e.getMessage());
        // Mode 0 marks a transport failure; mode 1 in the catch block below marks a body that
        // could not be parsed.
        activity.runOnUiThread(new InstructionListErrorRunnable(this, 0));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        Log.d("InstructionList",
                "说明书列表响应码: " + response.code());
        if (!response.isSuccessful()) {
            Log.e("InstructionList",
                    "说明书列表请求失败，状态码: " + response.code());
            // The response object itself is forwarded with code 21, and the body is left unread
            // here.
            activity.runOnUiThread(new TaskRunnable(this, 21, response));
            return;
        }
        String responseBody = response.body().string();
        Log.d("InstructionList",
                "说明书列表原始响应(前300字): " + (responseBody.length() > 300 ? responseBody.substring(0, 300) : responseBody));

        // pickJsonFromHtml runs before parsing because the reply may be wrapped in markup; the
        // 300-character log previews show the text before and after extraction.
        responseBody = activity.extractJsonFromHtml(responseBody);
        Log.d("InstructionList",
                "说明书列表提取JSON(前300字): " + (responseBody.length() > 300 ? responseBody.substring(0, 300) : responseBody));

        try {
            // Gson returns null for an empty body, which leads to the else branch with code
            // "null"; a body that is not a JSON object throws and lands in the catch block.
            JsonObject rootJSON = activity.gson.fromJson(responseBody, JsonObject.class);

            // getAsString also turns a numeric code into text, so both {"code":0} and {"code":"0"}
            // pass the check below.
            String code = rootJSON != null && rootJSON.has("code") ? rootJSON.get("code").getAsString() : "null";
            Log.d("InstructionList",
                    "说明书列表code: " + code);

            if (rootJSON != null && "0".equals(code)) {
                JsonArray arrayJSON = rootJSON.getAsJsonArray("value");
                Log.d("InstructionList",
                        "说明书列表value数组长度: " + (arrayJSON != null ? arrayJSON.size() : 0));

                // The anonymous TypeToken subclass keeps the generic List<InstructionListEntity>
                // type, which a plain List.class would lose to erasure.
                Type listType = new TypeToken<List<InstructionListActivity.InstructionItem>>() {
                }.getType();
                // If the "value" key is absent, arrayJSON is null and Gson yields a null list,
                // which is still posted with code 22.
                List<InstructionListActivity.InstructionItem> entitys = activity.gson.fromJson(arrayJSON, listType);
                activity.runOnUiThread(new TaskRunnable(this, 22, entitys));
            } else {
                String desc = rootJSON != null && rootJSON.has("desc") ? rootJSON.get("desc").getAsString() : "null";
                Log.e("InstructionList",
                        "说明书列表code不为0: " + code + ", desc: " + desc);
                activity.runOnUiThread(new TaskRunnable(this, 23, code));
            }
        } catch (Exception e) {
            Log.e("InstructionList",
                    "解析说明书列表失败: " + e.getMessage(), e);
            activity.runOnUiThread(new InstructionListErrorRunnable(this, 1));
        }
    }
}
