/*
 * Restores a previously computed transcription result into CombinedResultActivity or, when built
 * with the second constructor, relays a stored set of arguments to MainActivity's Wi-Fi wait
 * routine. The two constructors put differently typed values into the same shared fields and each
 * sets kind, so a field's real type depends on which constructor built the object, and run casts
 * each one back according to kind. In the cache branch, a full ComponentHolder result is restored
 * straight into the activity's state and views. A cache entry without one has its stored JSON
 * string rendered as plain text instead. Both cache paths end by resetting the status text, start
 * button and progress bar.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.BaseActivity;

import com.baidu.mapapi.map.f_2;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverex.ai.service.TopicOutlineNode;

import L4.ComponentHolder;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Runnable that either shows a cached result in CombinedResultActivity or forwards its arguments to MainActivity.
 */
public final class CacheResultRunnable implements Runnable {
    /**
     * Typed as BaseActivity so that both CombinedResultActivity and MainActivity can be stored; run casts
     * it back to the class that matches kind.
     */
    public final BaseActivity activity;
    /**
     * In kind 0 a false value makes run ignore cacheEntry and start the activity's auto pipeline;
     * in kind 1 it is only passed through.
     */
    public final boolean fromCache;
    /**
     * Holds a TopicOutlineNode in kind 0 and an int array in kind 1.
     */
    public final Object cacheEntry;
    /**
     * Holds a ComponentHolder, possibly null, in kind 0 and the ChatCallback in kind 1.
     */
    public final Object taskResult;
    /**
     * In kind 0 it becomes the activity's summaryMarkdown; in kind 1 it carries the constructor's
     * String argument named taskResult.
     */
    public final String rawJson;
    /**
     * In kind 0 this is copied into mindmapJson rather than used as a path; in kind 1 it holds the
     * Handler.
     */
    public final Object filePath;
    /**
     * Declared Serializable because it holds either the String title in kind 0 or a Runnable array
     * in kind 1, and both Strings and arrays are Serializable in Java.
     */
    public final Serializable extra;
    /**
     * A value of 0 selects the cache restore branch in run; any other value takes the MainActivity
     * branch.
     */
    public final int kind;

    // Constructor for TopicOutlineNode / CombinedResultActivity
    public CacheResultRunnable(CombinedResultActivity activity, boolean fromCache, TopicOutlineNode cacheEntry, ComponentHolder taskResult, String rawJson, String filePath, String title) {
        this.kind = 0;
        this.activity = activity;
        this.fromCache = fromCache;
        this.cacheEntry = cacheEntry;
        this.taskResult = taskResult;
        this.rawJson = rawJson;
        this.filePath = filePath;
        this.extra = title;  // 使用extra存储title
    }

    // Constructor for MainActivity
    public CacheResultRunnable(MainActivity activity, int[] cacheEntry, String taskResult, boolean fromCache, ChatCallback rawJson, Handler filePath, Runnable[] extra) {
        this.kind = 1;
        this.activity = activity;
        this.cacheEntry = cacheEntry;
        this.rawJson = taskResult;
        this.fromCache = fromCache;
        this.taskResult = rawJson;
        this.filePath = filePath;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object filePath = this.filePath;
        Object taskResult = this.taskResult;
        Object cacheEntry = this.cacheEntry;
        BaseActivity activity = this.activity;
        Serializable extra = this.extra;
        switch (this.kind) {
            case 0: {
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                CombinedResultActivity combinedResultActivity = (CombinedResultActivity) activity;
                // A finishing or destroyed activity gets no view updates at all, so a run that
                // arrives after the screen has closed does nothing.
                if (combinedResultActivity.isFinishing() || combinedResultActivity.isDestroyed()) {
                    return;
                }

                combinedResultActivity.loadDurationLabel();

                // Without fromCache, even a present cache entry is ignored and the activity starts
                // fetching results from scratch.
                TopicOutlineNode topicOutlineNode = this.fromCache ? (TopicOutlineNode) cacheEntry : null;
                if (topicOutlineNode == null) {
                    combinedResultActivity.statusText.setText("文件已加载，准备获取结果");
                    combinedResultActivity.startAutoPipeline();
                    return;
                }
                String cachedTaskId = topicOutlineNode.summary;
                // A null or empty summary leaves any taskId the activity already had untouched.
                if (cachedTaskId != null && !cachedTaskId.isEmpty()) {
                    combinedResultActivity.taskId = cachedTaskId;
                }

                // 如果存在任务结果，使用完整的展示结果的方法
                ComponentHolder componentHolder = (ComponentHolder) taskResult;
                // With a ComponentHolder, the full result view is restored and the JSON text
                // rendering in the else branch is skipped entirely.
                if (componentHolder != null) {
                    combinedResultActivity.taskResult = componentHolder;

                    // 设置 rawJson
                    String markdown = this.rawJson;
                    // Empty strings are stored as null, the same as a missing value; the mind map
                    // value below is treated the same way.
                    combinedResultActivity.formattedSummaryMarkdown = markdown != null && !markdown.isEmpty() ? markdown : null;

                    combinedResultActivity.summaryError = null;

                    String filePathStr = (String) filePath;
                    combinedResultActivity.mindmapJson = filePathStr != null && !filePathStr.isEmpty() ? filePathStr : null;

                    // 恢复title
                    String title = (String) extra;
                    // A null title is stored as an empty string, which the check below treats as
                    // missing, so a cached entry whose extra is null leads to generateTitle unless
                    // a title request is already running.
                    combinedResultActivity.title = title != null ? title : "";

                    // 确保状态正确设置
                    combinedResultActivity.isFormattingSummary = false;
                    combinedResultActivity.isTranscriptPending = false;

                    combinedResultActivity.hideLoadingPanel();
                    // 先加载已编辑的转写文本，再显示转写视图
                    combinedResultActivity.loadEditedTranscript();
                    combinedResultActivity.showTranscriptView();

                    // 如果有缓存但没有标题，重新生成标题
                    if ((combinedResultActivity.title == null || combinedResultActivity.title.isEmpty()) && !combinedResultActivity.isTitleGenerating) {
                        combinedResultActivity.generateTitle(combinedResultActivity.taskResult);
                    }
                }
                else {
                    // Here label holds the raw result JSON, id the file name and summary the task
                    // id, as used by the text built below.
                    String result = topicOutlineNode.label;
                    String file = topicOutlineNode.id;
                    String task = topicOutlineNode.summary;

                    String resultText;
                    try {
                        Gson gson = new Gson();
                        // A null result from Gson, or JSON without a data key, falls through to
                        // the plain fallback text in the else branch.
                        JsonObject json = gson.fromJson(result, JsonObject.class);

                        if (json != null && json.has("data")) {
                            JsonObject data = json.getAsJsonObject("data");

                            StringBuilder displayText = new StringBuilder();
                            displayText.append("=== 转写和摘要结果 (缓存结果 - TaskId: ").append(task).append(") ===\n\n");

                            // Parse transcription
                            if (data.has("transcription")) {
                                JsonObject transcription = data.getAsJsonObject("transcription");
                                if (transcription.has("sentences")) {
                                    displayText.append("【转写内容】\n");
                                    JsonArray sentences = transcription.getAsJsonArray("sentences");
                                    // The word texts of each sentence are joined without
                                    // separators and ended with one newline, e.g. words "Hi" and
                                    // "there" give "Hithere" plus a newline; sentences with no
                                    // words array add nothing.
                                    for (int i = 0; i < sentences.size(); i++) {
                                        JsonObject sentence = sentences.get(i).getAsJsonObject();
                                        if (sentence.has("words")) {
                                            JsonArray words = sentence.getAsJsonArray("words");
                                            for (int j = 0; j < words.size(); j++) {
                                                JsonObject word = words.get(j).getAsJsonObject();
                                                if (word.has("text")) {
                                                    displayText.append(word.get("text").getAsString());
                                                }
                                            }
                                            displayText.append("\n");
                                        }
                                    }
                                    displayText.append("\n");
                                }
                            }

                            // 解析摘要
                            if (data.has("summarization")) {
                                // The summarization value is itself a JSON document stored as a
                                // string, so it is read as a string and parsed a second time; a
                                // non-string value throws and lands in the catch.
                                JsonObject summarization = gson.fromJson(data.get("summarization").getAsString(), JsonObject.class);
                                if (summarization != null && summarization.has("Summarization")) {
                                    JsonObject summaryData = summarization.getAsJsonObject("Summarization");

                                    displayText.append("【摘要内容】\n");

                                    if (summaryData.has("ParagraphSummary")) {
                                        displayText.append("段落摘要: ").append(summaryData.get("ParagraphSummary").getAsString()).append("\n\n");
                                    }

                                    if (summaryData.has("ParagraphTitle")) {
                                        displayText.append("段落标题: ").append(summaryData.get("ParagraphTitle").getAsString()).append("\n\n");
                                    }

                                    if (summaryData.has("MindMapSummary")) {
                                        JsonElement mindMapElement = summaryData.get("MindMapSummary");
                                        if (mindMapElement.isJsonArray()) {
                                            displayText.append("【思维导图摘要】\n");
                                            JsonArray mindMapArray = mindMapElement.getAsJsonArray();
                                            for (JsonElement element : mindMapArray) {
                                                if (element.isJsonObject()) {
                                                    // Only object entries are passed to appendOutline,
                                                    // starting at depth 0; any other array entries are
                                                    // skipped.
                                                    TopicOutlineNode.appendOutline(element.getAsJsonObject(), displayText, 0);
                                                }
                                            }
                                            displayText.append("\n");
                                        }
                                    }
                                }
                            }

                            displayText.append("=== 缓存信息 ===\n");
                            displayText.append("文件: ").append(file).append("\n");
                            // The timestamp is treated as epoch milliseconds and shown as month,
                            // day and time, without the year.
                            displayText.append("缓存时间: ").append(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(topicOutlineNode.timestamp))).append("\n");
                            displayText.append("结果来源: 本地缓存\n");

                            resultText = displayText.toString();
                        } else {
                            resultText = "文件: " + file + "\nTaskId: " + task + "\n缓存时间: " + new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(topicOutlineNode.timestamp)) + "\n原始结果: " + result;
                        }
                    }
                    catch (Exception e) {
                        f_2.t(e, new StringBuilder("解析缓存结果失败: "), "ResultCacheManager");
                        resultText = "文件: " + file
                                + "\nTaskId: " + task
                                + "\n缓存时间: " + new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(topicOutlineNode.timestamp))
                                + "\n原始结果: " + result;
                    }

                    combinedResultActivity.resultText.setText(resultText);
                    combinedResultActivity.hideLoadingPanel();
                }

                // These shared steps run for both cache paths, but not after the early return
                // taken when no cache is used.
                combinedResultActivity.statusText.setText("已加载缓存结果");
                combinedResultActivity.startButton.setText("重新获取结果");
                combinedResultActivity.startButton.setEnabled(true);
                combinedResultActivity.progressBar.setVisibility(View.GONE);

                // When a taskId is known, whether it came from the cache or was set earlier, it
                // replaces the loaded-status message.
                if (combinedResultActivity.taskId != null) {
                    combinedResultActivity.statusText.setText("已获取TaskId: " + combinedResultActivity.taskId);
                }
                return;
            }
            // Every kind other than 0 lands here; the fields are cast back to the types the
            // MainActivity constructor stored and passed on in their original parameter order.
            default: {
                ChatCallback chatCallback = (ChatCallback) taskResult;
                MainActivity.invokeWaitForExistingWifiConnectionResult(
                    (MainActivity) activity,
                    (int[]) cacheEntry,
                    this.rawJson,
                    this.fromCache,
                    chatCallback,
                    (Handler) filePath,
                    (Runnable[]) extra);
                return;
            }
        }
    }
}
