/*
 * Handles every button on the simultaneous-interpretation summary screen with one listener class.
 * The mode is fixed when the listener is built and picks the action in onClick. Each action reads
 * state held on the shared SimultaneousSummaryActivity: chatHistory, paragraphSummary,
 * summaryText, the mind-map flags and mindMapJson. It then changes the activity's views, opens a
 * share chooser, writes a file to public storage, or sends a prompt to the summary or LLM client,
 * whose reply comes back through SimulSummaryCallback or ActionHandler. The listener stores only
 * the mode and the activity, so one activity can hand out an instance per button.
 */
package com.pelverex.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.baidu.mapapi.map.f_2;

import java.io.File;
import java.io.FileOutputStream;

import util.Strings;

public final class SimulSummaryClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 closes the screen; 1 and 6 start generation; 2 and 3 share
     * and save the transcript; 4 and 5 save and share the mind-map image; 7 to 9 switch views; 10,
     * 11 and any other value copy, share and save the summary.
     */
    public final int mode;
    public final SimultaneousSummaryActivity activity;

    public SimulSummaryClickListener(SimultaneousSummaryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SimultaneousSummaryActivity a = this.activity;
        switch (this.mode) {
            case 0:
                { int o = SimultaneousSummaryActivity.DEFAULT_TAB; a.finish(); return; }
            case 1:
                // summaryRequested is the in-flight guard, and this listener only reads it, so a
                // tap while it is true shows a toast and sends nothing. The button is relabelled
                // and disabled before sending, and nothing in this listener enables it again.
                if (a.summaryRequested) {
                    Toast.makeText(a, "摘要正在生成中...", Toast.LENGTH_SHORT).show();
                } else {
                    a.optionFour.setText("生成中...");
                    a.optionFour.setEnabled(false);
                    // The prompt asks for a five-section Markdown report and ends with a newline,
                    // and the text to be organised is combined onto that ending.
                    String prompt = "整理下面的摘要为五部分Markdown，用##标题，不输出其他内容。每部分要求：\n## (1) 概览与背景\n对话性质、参与方、核心目标各一段\n## (2) 核心内容梳理\n先一段概括(≤200字)，再分点详述，附带关键痛点\n## (3) 关键数据与事实\n列出核心数据，无相关内容标注\"无\"\n## (4) 结论与后续行动\n①当前结论 ②待办事项(含人员、优先级、时限)\n## (5) 专家视角\n①风险提示 ②优化建议\n\n待整理内容：\n";
                    // Uses paragraphSummary when it is non-null and non-empty, and falls back to
                    // the raw chatHistory otherwise; chatHistory itself is not checked here.
                    String src = (a.paragraphSummary != null && !a.paragraphSummary.isEmpty()) ? a.paragraphSummary : a.chatHistory;
                    a.summaryClient.summarize(Strings.combine(prompt, src), new SimulSummaryCallback(a, 1));
                }
                return;
            // Shares the whole chat history as plain text through a system chooser.
            case 2:
                { int o = SimultaneousSummaryActivity.DEFAULT_TAB; Intent i = new Intent("android.intent.action.SEND"); i.setType("text/plain"); i.putExtra("android.intent.extra.TEXT", a.chatHistory); a.startActivity(Intent.createChooser(i, "分享聊天记录")); return; }
            case 3:
                { int o = SimultaneousSummaryActivity.DEFAULT_TAB;
                    try {
                        // Writes into a subfolder of the shared Documents directory and creates it
                        // on first use. The result of mkdirs is ignored, so a failed create only
                        // shows up when FileOutputStream throws into the catch below.
                        File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "示例应用");
                        if (!d.exists()) d.mkdirs();
                        // The millisecond timestamp in the name gives saves made in different
                        // milliseconds different files, so a later save doesn't overwrite an
                        // earlier one.
                        File f = new File(d, "同传记录_" + System.currentTimeMillis() + ".txt");
                        // The text is encoded explicitly as UTF-8, so the file's bytes don't
                        // depend on the default charset.
                        byte[] bytes = a.chatHistory.getBytes("UTF-8");
                        try (FileOutputStream o2 = new FileOutputStream(f)) { o2.write(bytes); } catch (java.io.IOException we) { f.delete(); throw we; }
                        Toast.makeText(a, "已保存到 " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // Any failure ends here with a short toast, for example a storage error or
                        // a null chatHistory. The toast text ends with the exception's message.
                        Toast.makeText(a, f_2.l(e, new StringBuilder("保存转写失败: "), "SimulSummaryActivity", "保存失败: ").append(e.getMessage()).toString(), Toast.LENGTH_SHORT).show();
                    }
                    return; }
            case 4:
                // Both image actions need mindMapPending to be true and a non-empty mindMapJson
                // before anything is rendered; otherwise they only show a "not ready" toast.
                if (!a.mindMapPending || a.mindMapJson == null || a.mindMapJson.isEmpty()) {
                    Toast.makeText(a, "思维导图尚未准备好", Toast.LENGTH_SHORT).show();
                } else {
                    // captureMindMapBitmap can return null, and that case is reported as a render
                    // failure instead of being compressed.
                    Bitmap b = a.captureMindMapBitmap();
                    if (b == null) {
                        Toast.makeText(a, "渲染思维导图失败", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "示例应用");
                            if (!d.exists()) d.mkdirs();
                            File f = new File(d, "思维导图_" + System.currentTimeMillis() + ".jpg");
                            FileOutputStream o = new FileOutputStream(f);
                            // The image is saved as JPEG at quality 90, and the stream is closed
                            // before MediaStore reads the file by its path.
                            b.compress(Bitmap.CompressFormat.JPEG, 90, o); o.close();
                            // insertImage registers the saved image in the system gallery; its
                            // return value is ignored.
                            MediaStore.Images.Media.insertImage(a.getContentResolver(), f.getAbsolutePath(), f.getName(), null);
                            Toast.makeText(a, "已保存到 " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {
                            Toast.makeText(a, f_2.l(e2, new StringBuilder("保存思维导图失败: "), "SimulSummaryActivity", "保存失败: ").append(e2.getMessage()).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return;
            case 5:
                // Uses the same readiness and render checks as the save action above.
                if (!a.mindMapPending || a.mindMapJson == null || a.mindMapJson.isEmpty()) {
                    Toast.makeText(a, "思维导图尚未准备好", Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap b = a.captureMindMapBitmap();
                    if (b == null) {
                        Toast.makeText(a, "渲染思维导图失败", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Sharing always writes the same fixed file in the app cache
                            // directory, so each share overwrites the previous image; the cache
                            // directory needs no storage permission.
                            File d = new File(a.getCacheDir(), "mindmap_share.jpg");
                            FileOutputStream o = new FileOutputStream(d);
                            b.compress(Bitmap.CompressFormat.JPEG, 90, o); o.close();
                            // The authority is the package name plus ".fileprovider".
                            // getUriForFile throws if no matching provider covers this path, and
                            // the catch turns that into a toast.
                            Uri u = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", d);
                            Intent si = new Intent("android.intent.action.SEND");
                            si.setType("image/jpeg"); si.putExtra("android.intent.extra.STREAM", u);
                            // Grants the receiving app read access to the content URI; without
                            // this flag the target could not open the image.
                            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            a.startActivity(Intent.createChooser(si, "分享思维导图"));
                        } catch (Exception e2) {
                            Toast.makeText(a, f_2.l(e2, new StringBuilder("分享思维导图失败: "), "SimulSummaryActivity", "分享失败: ").append(e2.getMessage()).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return;
            case 6:
                // mindMapGenerating guards regeneration. As in mode 1, the button is disabled
                // first and then handed to ActionHandler together with the activity.
                if (a.mindMapRequested) {
                    Toast.makeText(a, "思维导图正在生成中...", Toast.LENGTH_SHORT).show();
                } else {
                    TextView o2 = a.findViewById(R.id.mindmapRegenBtn);
                    o2.setText("生成中...");
                    o2.setEnabled(false);
                    // The instruction text asks for a bare JSON array of Title/Topic nodes, at
                    // most four levels deep, with no code-fence markers.
                    String p = "你是一个专业的思维导图生成助手。请根据提供的会议/对话转写内容，生成一个层级清晰的思维导图。\n\n要求：\n1. 必须输出严格的 JSON 数组格式，每个元素包含 \"Title\" 和 \"Topic\" 两个字段\n2. \"Title\" 是节点标题（字符串），\"Topic\" 是子节点数组（可空数组 []）\n3. 层级结构：根节点 1-3 个 → 每个根节点下子节点 2-10 个 → 可再展开 1-2 层，总深度不超过 4 层\n4. 覆盖对话中的所有关键主题，不遗漏重要内容，节点标题简洁明确\n5. 只输出纯 JSON 数组，不要输出任何解释、前言、总结或 Markdown 代码块标记（不要输出 ```json 或 ```）\n\n输出格式示例：\n[{\"Title\":\"会议主题\",\"Topic\":[{\"Title\":\"议题一\",\"Topic\":[{\"Title\":\"要点A\",\"Topic\":[]},{\"Title\":\"要点B\",\"Topic\":[]}]},{\"Title\":\"议题二\",\"Topic\":[{\"Title\":\"决策事项\",\"Topic\":[]}]}]}]";
                    // The instructions and the chat history go to llmClient.chat as separate
                    // arguments.
                    a.llmClient.generateMindmap(p, a.chatHistory, new ActionHandler(a, 0, o2));
                }
                return;
            case 7:
                // Switches to tab 1, hides the mind-map WebView and shows the raw chat history as
                // plain text; currentTab is assigned before both update calls run.
                a.currentTab = 1; a.updateTabs(1); a.updatePanels();
                a.mindMapWebView.setVisibility(View.GONE);
                a.contentText.setVisibility(View.VISIBLE);
                a.contentText.setText(a.chatHistory);
                a.titleText.setText("聊天记录");
                return;
            // Modes 8 and 9 hand the whole job to the activity's showSummary and showMindMap.
            case 8:
                { int o = SimultaneousSummaryActivity.DEFAULT_TAB; a.showSummary(); return; }
            case 9:
                { int o = SimultaneousSummaryActivity.DEFAULT_TAB; a.showMindMap(); return; }
            case 10:
                // Modes 10, 11 and the default all need a non-null, non-empty summaryText;
                // otherwise each shows the same "no summary" toast.
                if (a.summaryText != null && !a.summaryText.isEmpty()) {
                    ((android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("summary", a.summaryText));
                    Toast.makeText(a, "摘要已复制到剪贴板", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(a, "暂无摘要内容", Toast.LENGTH_SHORT).show();
                return;
            case 11:
                if (a.summaryText != null && !a.summaryText.isEmpty()) {
                    Intent i = new Intent("android.intent.action.SEND");
                    i.setType("text/plain"); i.putExtra("android.intent.extra.TEXT", a.summaryText);
                    a.startActivity(Intent.createChooser(i, "分享摘要"));
                } else Toast.makeText(a, "暂无摘要内容", Toast.LENGTH_SHORT).show();
                return;
            // Every mode not matched above, not only 12, saves the summary as a timestamped UTF-8
            // text file.
            default:
                if (a.summaryText != null && !a.summaryText.isEmpty()) {
                    try {
                        File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "示例应用");
                        if (!d.exists()) d.mkdirs();
                        // The prefix differs from the transcript save's, so summaries and
                        // transcripts share one folder without clashing names.
                        File f = new File(d, "同传摘要_" + System.currentTimeMillis() + ".txt");
                        try (FileOutputStream o3 = new FileOutputStream(f)) { o3.write(a.summaryText.getBytes("UTF-8")); }
                        Toast.makeText(a, "已保存到 " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    } catch (Exception e3) {
                        Toast.makeText(a, f_2.l(e3, new StringBuilder("保存摘要失败: "), "SimulSummaryActivity", "保存失败: ").append(e3.getMessage()).toString(), Toast.LENGTH_SHORT).show();
                    }
                } else Toast.makeText(a, "暂无摘要内容", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
