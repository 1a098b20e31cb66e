/*
 * Runs one of three jobs for CombinedResultActivity, chosen by mode. Modes 0 and 1 read the cached
 * result for the keyword through the activity's cacheManager and pass the collected values to a UI
 * task. Any other mode counts a new transcription request and starts it. Cache reads never throw
 * out of run: a failure is logged and the UI task still runs with default values.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.TopicOutlineNode;

import L4.ComponentHolder;

// CombinedResultActivity 的后台任务：读取或刷新缓存结果，或重新开始转写
public final class CombinedResultTask3 implements Runnable {
    /**
     * Picks the branch in run: 0 checks for a cache and then reads it, 1 reads the cache directly,
     * and any other value starts a new transcription.
     */
    public final int mode;
    public final CombinedResultActivity activity;
    public final String keyword;

    public /* synthetic */ CombinedResultTask3(CombinedResultActivity activity, String str, int i) {
        this.mode = i;
        this.activity = activity;
        this.keyword = str;
    }

    public final void run() {
        TopicOutlineNode topicOutlineNode;
        // This empty default also seeds mindMapJson and, in mode 0, category, so the UI task gets
        // empty text rather than null for anything that was not found.
        String summary = "";
        String mindMapJson;
        String category;
        switch (this.mode) {
            case 0:
                CombinedResultActivity combinedResultActivity = this.activity;
                String topic = this.keyword;
                boolean cacheExists = false;
                TopicOutlineNode cacheResult = null;
                ComponentHolder currentTopic2 = null;
                String summary2 = summary;
                mindMapJson = summary2;
                category = mindMapJson;

                try {
                    // If this call throws, cacheExists stays false. If a later step throws,
                    // cacheExists stays true and the UI task receives only the fields set before
                    // the failure.
                    cacheExists = combinedResultActivity.hasCachedResult(topic);

                    if (cacheExists) {
                        topicOutlineNode = combinedResultActivity.cacheManager.getResult(topic);
                        cacheResult = topicOutlineNode;

                        if (topicOutlineNode != null) {
                            String label = topicOutlineNode.label;
                            // 没有 label 时不读取摘要、思维导图与分类
                            if (label != null) {
                                // Runs only when a label exists, so currentTopic2 stays null for a
                                // cached node without a label.
                                currentTopic2 = combinedResultActivity.transcriptionService.parseTranscriptResult(label, topicOutlineNode.summary);

                                // 提取缓存的摘要和思维导图 JSON
                                summary2 = combinedResultActivity.cacheManager.getSummaryOrEmpty(topicOutlineNode);
                                mindMapJson = combinedResultActivity.cacheManager.getMindMapJsonOrEmpty(topicOutlineNode);

                                // The node's category may itself be null and replaces the empty
                                // default.
                                category = topicOutlineNode.category;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("读取缓存结果失败: "), "CombinedResultActivity");
                }

                // Always reached, even after a caught exception, so the screen is updated in every
                // case.
                combinedResultActivity.runOnUiThread(new CacheResultRunnable(combinedResultActivity, cacheExists, cacheResult, currentTopic2, summary2, mindMapJson, category));
                break;

            case 1:
                CombinedResultActivity combinedResultActivity2 = this.activity;
                String topic2 = this.keyword;
                TopicOutlineNode cacheResult2 = null;
                String summary3 = summary;
                mindMapJson = summary3;
                // Unlike mode 0, category defaults to null here, and getResult is called without
                // checking hasCachedResult first.
                category = null;

                try {
                    topicOutlineNode = combinedResultActivity2.cacheManager.getResult(topic2);
                    cacheResult2 = topicOutlineNode;

                    if (topicOutlineNode != null) {
                        summary3 = combinedResultActivity2.cacheManager.getSummaryOrEmpty(topicOutlineNode);
                        mindMapJson = combinedResultActivity2.cacheManager.getMindMapJsonOrEmpty(topicOutlineNode);
                        category = topicOutlineNode.category;
                    }
                }
                catch (Exception e2) {
                    com.baidu.mapapi.map.f_2.t(e2, new StringBuilder("刷新缓存结果失败: "), "CombinedResultActivity");
                }

                // The trailing 0 selects the branch that CombinedResultActivityTask3 runs.
                combinedResultActivity2.runOnUiThread(new ActionRunnable2(combinedResultActivity2, cacheResult2, summary3, mindMapJson, category, 0));
                break;

            default:
                CombinedResultActivity combinedResultActivity3 = this.activity;
                // The counter is raised before the transcription starts, and both steps run on
                // whichever thread executes this task.
                combinedResultActivity3.transcriptionRequestCount++;
                combinedResultActivity3.fetchTaskResult(this.keyword);
                break;
        }
    }
}
