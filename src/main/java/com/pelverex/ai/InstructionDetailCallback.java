/*
 * OkHttp callback for one instruction-manual detail request, made by InstructionListActivity for a
 * single InstructionItem. The body goes through the activity's helpers in order: pickJsonFromHtml,
 * repairJson, then pickMp4Raw and stripMp4Field, before Gson parses the rest. A code of "0" posts
 * the item, video URL and value text to the UI thread through MultiTaskRunnable. Every failure
 * posts an InstructionErrorRunnable whose kind names the stage: 0 transport, 1 HTTP status, 2
 * non-zero code, 3 exception while parsing.
 */
package com.pelverex.ai;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class InstructionDetailCallback implements Callback {
    public final InstructionListActivity activity;
    public final InstructionListActivity.InstructionItem item;

    public InstructionDetailCallback(InstructionListActivity instructionListActivity, InstructionListActivity.InstructionItem instructionItem) {
        this.activity = instructionListActivity;
        this.item = instructionItem;
    }

    @Override
    public final void onFailure(Call call, IOException iOException) {
        Log.e("InstructionList", "\u83b7\u53d6\u8bf4\u660e\u4e66\u8be6\u60c5\u5931\u8d25: " + iOException.getMessage());
        InstructionErrorRunnable instructionErrorRunnable = new InstructionErrorRunnable(this, 0);
        this.activity.runOnUiThread(instructionErrorRunnable);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            this.activity.runOnUiThread(new InstructionErrorRunnable(this, 1));
            return;
        }
        // A response body can be read only once, so this single string serves both the preview log
        // and the parsing.
        String json = this.activity.extractJsonFromHtml(response.body().string());
        // Logs at most 500 characters; a 1200-character body logs its first 500.
        String preview = json.length() > 500 ? json.substring(0, 500) : json;
        Log.d("InstructionList", "\u8bf4\u660e\u4e66\u8be6\u60c5\u539f\u59cbJSON(\u524d500\u5b57): " + preview);
        try {
            String repaired = this.activity.fixMalformedJson(json);
            // The mp4 field is copied out of the repaired text and then stripped before parsing,
            // so Gson never sees it while the raw string stays available for the URL.
            String mp4Raw = this.activity.extractMp4Raw(repaired);
            String stripped = this.activity.removeMp4Field(repaired);
            JsonObject object = this.activity.gson.fromJson(stripped, JsonObject.class);
            // A missing code or value field throws a NullPointerException, which the catch reports
            // as kind 3.
            if (object != null && "0".equals(object.get("code").getAsString())) {
                String value = object.get("value").getAsString();
                // A non-empty raw field is cleaned and used; otherwise the URL is looked up in the
                // parsed object.
                String mp4 = !mp4Raw.isEmpty() ? this.activity.normalizeMp4Url(mp4Raw) : this.activity.extractMp4Url(object);
                String valuePreview = value.length() > 300 ? value.substring(0, 300) : value;
                Log.d("InstructionList", new StringBuilder("\u8bf4\u660e\u4e66\u8be6\u60c5\u539f\u59cbvalue(\u524d300\u5b57): ")
                        .append(valuePreview).append(", mp4\u539f\u59cb=[").append(mp4Raw).append("], mp4=[").append(mp4).append("]").toString());
                this.activity.runOnUiThread(new MultiTaskRunnable(this, this.item, mp4, value, 9));
                return;
            }
            this.activity.runOnUiThread(new InstructionErrorRunnable(this, 2));
            return;
        }
        catch (Exception exception) {
            Log.e("InstructionList", "\u89e3\u6790\u8bf4\u660e\u4e66\u8be6\u60c5\u5931\u8d25: " + exception.getMessage());
            this.activity.runOnUiThread(new InstructionErrorRunnable(this, 3));
            return;
        }
    }
}
