/*
 * Receives the mind map JSON that CombinedResultActivity asks the chat model for after a
 * transcription finishes. The reply (stripped of any Markdown code fence) is stored as the
 * activity's mindmapJson on the UI thread; either way the pending flag is cleared and the views
 * are refreshed.
 */
package callback;

import android.util.Log;

import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.service.TextResultCallback;

import L4.ComponentHolder;

public final class DeepSeekMindmapHandler implements TextResultCallback {
    public final CombinedResultActivity activity;
    /** True when the request regenerates an existing mind map. */
    public final boolean regenerate;
    public final ComponentHolder result;
    public final int kind;

    public DeepSeekMindmapHandler(CombinedResultActivity activity, boolean regenerate, ComponentHolder result, int kind) {
        this.activity = activity;
        this.regenerate = regenerate;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onResult(String str) {
        String json = str == null ? "" : str.trim();
        // 去掉模型可能包上的 ```json ... ``` 代码块标记
        if (json.startsWith("```")) {
            int start = json.indexOf('\n');
            int end = json.lastIndexOf("```");
            json = start >= 0 && end > start ? json.substring(start + 1, end).trim() : json.replace("```", "").trim();
        }
        String mindmap = json;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Log.i("CombinedResultActivity", "⏱ [DeepSeek] 思维导图JSON生成完成，耗时: "
                    + (System.currentTimeMillis() - activity.pendingTimestamp) + "ms, 长度: " + mindmap.length());
            if (!mindmap.isEmpty()) {
                activity.mindmapJson = mindmap;
            }
            activity.isContentGenerating = false;
            activity.refreshViews();
            activity.finishLoadingIfIdle();
        });
    }

    @Override
    public void onError(String str) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Log.e("CombinedResultActivity", "[DeepSeek] 思维导图生成失败: " + str);
            activity.isContentGenerating = false;
            activity.refreshViews();
            activity.finishLoadingIfIdle();
        });
    }
}
