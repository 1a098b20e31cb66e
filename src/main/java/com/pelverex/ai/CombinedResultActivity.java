/*
 * Shows one recording's results in three tabs: transcript, AI summary and mind map. The tabs share
 * a single result text view, and the mind map can also use a WebView. onCreate wires the views and
 * services, then either looks up a cached result on a background executor or starts the upload
 * pipeline. Results land in taskResult, formattedSummaryMarkdown and mindmapJson. The show*View
 * methods read those fields, together with the isFormattingSummary flag and the shared pending-key
 * set, to decide what to render. Summary, title and mind map come from chat-model clients whose
 * callbacks receive this activity. The export and share paths (HTML file, text file, uploaded JSON
 * page) reuse the same fields, so each prefers the formatted summary and otherwise falls back to a
 * placeholder that depends on whether generation is still pending.
 */
package com.pelverex.ai;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.HtmlExportHelper;
import com.pelverex.ai.service.ResultCacheManager;
import com.pelverex.ai.service.ShareApiClient;
import com.pelverex.ai.service.ShareUploadCallback;
import com.pelverex.ai.service.SpeakerLine;
import com.pelverex.ai.service.TopicOutlineNode;
import com.pelverex.ai.service.TaskIdManager;
import com.pelverex.ai.service.TranscribeSubmitter;
import com.pelverex.ai.service.TransferState;
import com.pelverex.ai.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dispatch.TaskDispatcher;
import builder.MarkdownBuilder;
import listener.MessageListener;
import L4.ComponentHolder;
import strings.StringConcat;
import util.StringBuilders;
import transcript.TranscriptResult;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every field is public because the static helpers below, and the task, callback and
 * listener objects constructed with this activity as an argument, read and write them directly
 * instead of going through accessors.
 */
public class CombinedResultActivity extends BaseActivity {
    private static final String TAG = "CombinedResultActivity";

    /**
     * Matches a whole trimmed line such as 【说话人1】 and captures what sits between the prefix and
     * the closing bracket ("1" here). Because it is anchored at both ends, a tag embedded inside a
     * sentence does not split that sentence.
     */
    public static final Pattern speakerTagPattern = Pattern.compile("^【说话人(.+?)】$");

    public Handler mainHandler;
    public ShareApiClient shareService;
    public PlaybackProgressRunnable mainTask;
    public DeviceConnectHandler markdownRenderer;
    public TextView playButton;
    public TextView pauseButton;
    public TextView stopButton;
    public SeekBar progressSeekBar;
    public TextView currentTimeView;
    public TextView durationView;
    public MediaPlayer mediaPlayer;
    public Handler handler;
    public PlaybackProgressRunnable handlerTask; // 工作线程更新任务
    public CombinedResultTask3 delayedTask;
    public FileUploader transcriptionService;
    public TaskIdManager taskIdCache;
    public TranscribeSubmitter textHelper;
    public ResultCacheManager cacheManager;
    public ArticleAiService aiClient;
    public TaskDispatcher chatClient;
    public ImageButton backButton;
    public TextView startButton;
    public TextView resultText;
    public ProgressBar progressBar;
    public TextView statusText;
    public WebView mindmapWebView;
    public File audioFile;
    public LinearLayout loadingLayout;
    public String taskId; // 从Intent获取的taskId
    public TextView warningText;
    public ComponentHolder taskResult;
    public ScrollView scrollView;
    /**
     * Set when the model's formatted summary arrives; every summary consumer (tab, HTML export,
     * share JSON) prefers this over the raw summary in taskResult.tertiary.
     */
    public String formattedSummaryMarkdown;
    public String mindmapJson; // 思维导图JSON
    public String summaryError;
    public TextView transcriptTab;
    /**
     * Together with hasPendingFormattedSummary this decides between the "no summary" and "still
     * generating" placeholders wherever no formatted summary exists yet.
     */
    public boolean isFormattingSummary;
    public boolean isSummarizing;
    public TextView summaryTab;
    public TextView mindmapTab;
    public Button shareButton;
    public Button regenerateButton;
    public long formatStartTime;
    public long formatEndTime;
    public long pendingTimestamp; // 思维导图请求发起时间
    public LinearLayout summaryPanel;
    public LinearLayout transcriptPanel;
    public LinearLayout mindmapPanel;
    public Button editToggleButton;
    public TextView expandButton;
    public TextView collapseButton;
    public TextView saveEditButton;
    public TextView cancelEditButton;
    public TextView exportTextButton;
    public TextView exportMarkdownButton;
    public View hintOverlay;
    public TextView copyAllButton;
    public TextView hintText;
    /**
     * Set in shareRecording just before the upload is queued; while it is true, further share taps
     * return immediately.
     */
    public boolean isSharePreparing = false;     // 互斥，防重复点
    public boolean isEditMode = false;
    public boolean isRegenerating = false;
    /**
     * -1 means no sentence is highlighted; cancelUiUpdate restores this value.
     */
    public int currentSentenceIndex = -1;
    /**
     * Created when the activity is constructed, so it runs on that thread's looper. It holds only
     * the delayed poll task tracked in delayedTask.
     */
    public final Handler delayHandler = new Handler();
    public int pollCount = 0;
    public boolean isTranscribing = false;
    public long lastProgressTime = 0L;
    /**
     * A single worker thread, so the cache lookup queued in onCreate and the refresh queued in
     * onResume run one after another, never in parallel. onDestroy shuts it down.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public boolean isTranscriptPending = false;
    public boolean isContentGenerating = false;
    public String title = null;
    public boolean isTitleGenerating = false;
    /**
     * Besides picking the visible panel, onResume reads this value to re-render the summary or
     * mind map tab.
     */
    public int viewMode = 1; // 1=原文, 2=摘要, 3=导图
    /**
     * When non-empty and isEditMode is false, the transcript tab shows this text instead of the
     * segments; buildSpeakerLines, buildShareJson and generateTitle also prefer it.
     */
    public String editedTranscript = null;
    public boolean isLoadingTask = false;
    public boolean isCancelled = false;
    public boolean useWebViewMindmap = false; // true=导图已在WebView中渲染
    public boolean isMindmapReady = false;
    public int transcriptionRequestCount = 0; // 已发起的转写请求次数
    public long lastClickTime = 0L;

    /** 生成可离线打开的 HTML 录音总结（摘要、思维导图、原文） */
    public static String buildExportHtml(CombinedResultActivity activity) throws IOException {
        // Builds a self-contained page from the activity's current state. It picks the summary
        // text, lifts a leading level-one heading out as the page title, and converts the
        // remaining markdown line by line. It then splices the mind map JSON into an asset
        // template and groups the transcript by speaker. Nav links and sections are emitted only
        // for parts that have content.
        String title = activity.title;
        String dateText = formatFileDate(activity.audioFile);
        String durationText = getDurationText(activity.taskResult);
        String formatted = activity.formattedSummaryMarkdown;
        String summary;
        // Same three-way choice as buildShareJson: the formatted summary with its title heading;
        // otherwise a "no summary" text when nothing is running or pending; otherwise a "still
        // generating" text. The export never waits for generation.
        if (formatted != null && !formatted.isEmpty()) {
            summary = activity.withTitleHeading(activity.formattedSummaryMarkdown);
        } else if (!activity.isFormattingSummary && !activity.hasPendingFormattedSummary()) {
            summary = "（暂无摘要）";
        } else {
            summary = "（摘要正在生成中，请稍后在应用内查看）";
        }
        String mindmapJson = activity.mindmapJson;
        ArrayList<SpeakerLine> lines = activity.buildSpeakerLines(activity.taskResult);
        String summaryHtml = "";
        if (summary == null) {
            summary = "";
        }
        String pageTitle;
        if (title == null) {
            pageTitle = "";
        } else {
            pageTitle = title.trim();
        }
        // 摘要首行若是一级标题，则拆出作为页面标题
        String[] summaryLines = summary.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        int first;
        for (first = 0; first < summaryLines.length && summaryLines[first].trim().isEmpty(); first++) {}
        String firstLine;
        String[] headingAndBody;
        if (first < summaryLines.length && (firstLine = summaryLines[first].trim()).startsWith("# ")
                && !firstLine.startsWith("## ")) {
            String heading = firstLine.substring(2).trim();
            StringBuilder rest = new StringBuilder();
            for (int k = first + 1; k < summaryLines.length; k++) {
                rest.append(summaryLines[k]);
                rest.append('\n');
            }
            headingAndBody = new String[]{heading, rest.toString()};
        } else {
            headingAndBody = new String[]{"", summary};
        }
        // Title precedence is: the activity title, then the summary's heading, then the fixed
        // fallback. The heading is removed from the body even when the activity title wins.
        if (TextUtils.isEmpty(pageTitle)) {
            pageTitle = headingAndBody[0];
        }
        String body = headingAndBody[1];
        if (TextUtils.isEmpty(pageTitle)) {
            pageTitle = "录音总结";
        }
        boolean noSummary = body.trim().isEmpty();
        // A trimmed length of two characters or fewer counts as no mind map, which excludes "[]"
        // and "{}".
        boolean hasMindmap = !TextUtils.isEmpty(mindmapJson) && mindmapJson.trim().length() > 2;
        boolean noTranscript = lines.isEmpty();
        StringBuilder nav = new StringBuilder();
        if (!noSummary) {
            nav.append("<a href=\"#summary\">摘要</a>");
        }
        if (hasMindmap) {
            nav.append("<a href=\"#mindmap\">思维导图</a>");
        }
        if (!noTranscript) {
            nav.append("<a href=\"#transcript\">原文</a>");
        }
        StringBuilder sections = new StringBuilder();
        if (!noSummary) {
            sections.append("<section id=\"summary\"><h2>摘要</h2>");
            if (!body.trim().isEmpty()) {
                // The limit of -1 keeps trailing empty strings, so a trailing blank line still
                // reaches the flush branch. The loop keeps one open paragraph and one open list
                // (its type plus its items). Any change of block kind flushes both through
                // HtmlExportHelper before the new content is added.
                String[] mdLines = body.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
                StringBuilder html = new StringBuilder(body.length() + 256);
                StringBuilder paragraph = new StringBuilder();
                ArrayList<String> listItems = new ArrayList<>();
                String listType = null;
                for (String rawLine : mdLines) {
                    String line = rawLine.trim();
                    if (!line.isEmpty()) {
                        int level;
                        // Counts the leading '#' characters. A line is a heading only if 1 to 6 of
                        // them are followed by a space, so "#tag" or "####### x" falls through as
                        // plain text with level 0.
                        for (level = 0; level < line.length() && line.charAt(level) == '#'; level++) {}
                        if (level < 1 || level > 6 || level >= line.length() || line.charAt(level) != ' ') {
                            level = 0;
                        }
                        if (level <= 0) {
                            // For a bullet item, the paragraph is flushed, an ordered list in
                            // progress is closed, and the item is added. The continue skips the
                            // listType reset at the bottom of the loop, so consecutive bullets
                            // stay in one list.
                            if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ")) {
                                html.append(HtmlExportHelper.flushParagraph(paragraph));
                                if (!"ul".equals(listType)) {
                                    html.append(HtmlExportHelper.flushList(listType, listItems));
                                    listType = "ul";
                                }
                                listItems.add(HtmlExportHelper.inlineMarkdown(line.substring(2).trim()));
                                continue;
                            }
                            int digits;
                            // An ordered item needs one or more digits, then '.', ')' or '、', then
                            // a space. For example, "2) 决定" yields the item text "决定". A line such
                            // as "2024年" has no marker and stays paragraph text.
                            for (digits = 0; digits < line.length() && Character.isDigit(line.charAt(digits)); digits++) {}
                            String itemText = null;
                            if (digits != 0 && digits + 1 < line.length()) {
                                char mark = line.charAt(digits);
                                if ((mark == '.' || mark == ')' || mark == '、') && line.charAt(digits + 1) == ' ') {
                                    itemText = line.substring(digits + 2).trim();
                                }
                            }
                            if (itemText != null) {
                                html.append(HtmlExportHelper.flushParagraph(paragraph));
                                if (!"ol".equals(listType)) {
                                    html.append(HtmlExportHelper.flushList(listType, listItems));
                                    listType = "ol";
                                }
                                listItems.add(HtmlExportHelper.inlineMarkdown(itemText));
                                continue;
                            }
                            // Plain text closes any open list, and consecutive non-blank lines
                            // join into one paragraph separated by <br>.
                            html.append(HtmlExportHelper.flushList(listType, listItems));
                            if (paragraph.length() > 0) {
                                paragraph.append("<br>");
                            }
                            paragraph.append(HtmlExportHelper.inlineMarkdown(line));
                        } else {
                            html.append(HtmlExportHelper.flushParagraph(paragraph));
                            html.append(HtmlExportHelper.flushList(listType, listItems));
                            // 摘要标题整体下调一级，h2 留给分区标题
                            int headingLevel = Math.min(level + 1, 6);
                            html.append("<h");
                            html.append(headingLevel);
                            html.append(">");
                            html.append(HtmlExportHelper.inlineMarkdown(line.substring(level).trim()));
                            html.append("</h");
                            html.append(headingLevel);
                            html.append(">\n");
                        }
                    } else {
                        // A blank line ends both the current paragraph and the current list.
                        html.append(HtmlExportHelper.flushParagraph(paragraph));
                        html.append(HtmlExportHelper.flushList(listType, listItems));
                    }
                    // Only non-list lines reach this point, and each of them has already flushed
                    // the list. Clearing the type therefore makes the next bullet or numbered line
                    // open a fresh list.
                    listType = null;
                }
                // The final flush emits whatever paragraph or list is still open when the body
                // ends.
                summaryHtml = html.append(HtmlExportHelper.flushParagraph(paragraph))
                        .append(HtmlExportHelper.flushList(listType, listItems)).toString();
            }
            sections.append(summaryHtml);
            sections.append("</section>\n");
        }
        if (hasMindmap) {
            sections.append("<section id=\"mindmap\"><h2>思维导图</h2>");
            StringBuilder template = new StringBuilder();
            // The template is read from app assets and rejoined with '\n'. Try-with-resources
            // closes both the reader and the stream, and an IOException propagates to the caller.
            try (InputStream stream = activity.getAssets().open("mindmap/export_template.html");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    template.append(line);
                    template.append('\n');
                }
            }
            String html = template.toString();
            String json = mindmapJson.trim().replace("<", "\\u003c").replace(String.valueOf('\u2028'), "\\u2028")
                    .replace(String.valueOf('\u2029'), "\\u2029");
            // pageTitle can no longer be empty at this point because of the fallback above.
            String rootTitle = TextUtils.isEmpty(pageTitle) ? "思维导图" : pageTitle;
            // Only the first occurrence of the placeholder is located. Sixteen is the length of
            // "__MINDMAP_JSON__", so after the addition index points just past the placeholder.
            int index = html.indexOf("__MINDMAP_JSON__");
            if (index >= 0) {
                StringBuilder merged = new StringBuilder().append(html.substring(0, index)).append(json);
                index += 16;
                html = androidx.recyclerview.widget.TextHelpers.c(index, html, merged);
            }
            sections.append(html.replace("__ROOT_TITLE__",
                    rootTitle.replace("\\", "\\\\").replace("'", "\\'").replace("\r", " ").replace("\n", " ")
                    .replace("<", "\\u003c")));
            sections.append("</section>\n");
        }
        if (!noTranscript) {
            sections.append("<section id=\"transcript\"><h2>原文</h2>");
            StringBuilder transcriptHtml = new StringBuilder();
            // Consecutive lines from the same speaker share one paragraph, and only the first of
            // them shows the label; a speaker change closes the open paragraph. An empty label
            // produces a "plain" paragraph with no speaker span, and lines with empty text are
            // skipped entirely.
            String lastSpeaker = null;
            boolean paragraphOpen = false;
            for (SpeakerLine line : lines) {
                if (line != null) {
                    String text = line.text;
                    if (TextUtils.isEmpty(text)) {
                        continue;
                    }
                    String speaker = AppUtils.formatSpeakerName(line.speaker);
                    if (!speaker.equals(lastSpeaker)) {
                        if (paragraphOpen) {
                            transcriptHtml.append("</p>\n");
                        }
                        if (speaker.isEmpty()) {
                            transcriptHtml.append("<p class=\"line plain\">");
                        } else {
                            transcriptHtml.append("<p class=\"line\"><span class=\"spk\">");
                            transcriptHtml.append(HtmlExportHelper.escapeHtml(speaker));
                            transcriptHtml.append("</span>");
                        }
                        lastSpeaker = speaker;
                        paragraphOpen = true;
                    }
                    transcriptHtml.append("<span class=\"txt\">");
                    transcriptHtml.append(HtmlExportHelper.escapeHtml(text));
                    transcriptHtml.append("</span>");
                }
            }
            if (paragraphOpen) {
                transcriptHtml.append("</p>\n");
            }
            // If every line was skipped for empty text, the section still appears, showing a muted
            // placeholder.
            sections.append(transcriptHtml.length() == 0 ? "<p class=\"muted\">暂无原文</p>\n"
                    : transcriptHtml.toString());
            sections.append("</section>\n");
        }
        // The date and the duration each appear only when non-empty, and the dot separator appears
        // only when both are present.
        StringBuilder meta = new StringBuilder();
        if (!TextUtils.isEmpty(dateText)) {
            meta.append("<span>");
            meta.append(HtmlExportHelper.escapeHtml(dateText));
            meta.append("</span>");
        }
        if (!TextUtils.isEmpty(durationText)) {
            if (meta.length() > 0) {
                meta.append("<i>·</i>");
            }
            meta.append("<span>时长 ");
            meta.append(HtmlExportHelper.escapeHtml(durationText));
            meta.append("</span>");
        }
        // The page carries all of its CSS inline and has no external resources, so the saved file
        // renders offline. pageTitle is HTML-escaped for both the title element and the header.
        return new StringBuilder(8192)
                .append("<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head>\n<meta charset=\"UTF-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n<title>")
                .append(HtmlExportHelper.escapeHtml(pageTitle))
                .append("</title>\n<style>*{margin:0;padding:0;box-sizing:border-box;}body{background:#F5F6F8;color:#1F2329;font-family:-apple-system,BlinkMacSystemFont,\"PingFang SC\",\"Microsoft YaHei\",\"Helvetica Neue\",Arial,sans-serif;font-size:16px;line-height:1.75;-webkit-text-size-adjust:100%;}header{background:#3a5a9f;color:#fff;padding:28px 20px 0;}header h1{font-size:22px;line-height:1.4;font-weight:600;}header .meta{margin-top:10px;font-size:13px;opacity:.82;}header .meta i{margin:0 6px;font-style:normal;}header nav{display:flex;gap:8px;margin-top:18px;padding-bottom:14px;flex-wrap:wrap;}header nav a{color:#fff;text-decoration:none;font-size:13px;padding:5px 14px;border:1px solid rgba(255,255,255,.55);border-radius:999px;}main{padding:16px;}section{background:#fff;border-radius:12px;padding:18px;margin-bottom:14px;}section h2{font-size:17px;font-weight:600;color:#3a5a9f;padding-left:10px;border-left:4px solid #3a5a9f;margin-bottom:14px;}section h3{font-size:16px;font-weight:600;margin:16px 0 8px;}section h4{font-size:15px;font-weight:600;margin:14px 0 6px;color:#3d4451;}section h5,section h6{font-size:14px;font-weight:600;margin:12px 0 6px;color:#3d4451;}section p{margin:8px 0;word-break:break-word;}section ul,section ol{margin:8px 0 8px 22px;}section li{margin:5px 0;word-break:break-word;}strong{font-weight:600;}code{background:#EEF1F6;border-radius:4px;padding:1px 5px;font-size:14px;}p.line{margin:10px 0;}p.line .spk{display:inline-block;min-width:58px;color:#3a5a9f;font-size:13px;font-weight:600;vertical-align:top;}p.line .txt{display:inline;}p.muted{color:#8A9099;}#mm{overflow:auto;padding:4px 0;}footer{text-align:center;color:#9AA0A8;font-size:12px;padding:8px 0 28px;}</style>\n</head>\n<body>\n<header>\n<h1>")
                .append(HtmlExportHelper.escapeHtml(pageTitle)).append("</h1>\n<div class=\"meta\">").append(meta)
                .append("</div>\n<nav>").append(nav).append("</nav>\n</header>\n<main>\n").append(sections)
                .append("</main>\n<footer>由 晨光助手 生成</footer>\n</body>\n</html>\n").toString();
    }

    /**
     * Sets the busy UI state on every call, including the call that then gives up in the branch
     * below.
     */
    public static void pollTaskResult(CombinedResultActivity activity, String taskId) {
        activity.isTranscribing = true;
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.startButton.setEnabled(false);
        activity.resultText.setText("小晨还在努力生成，请稍候...");
        activity.statusText.setText("小晨还在努力生成，正在后台获取结果...");

        // 按文件大小计算轮询上限
        int count = activity.pollCount;
        File audioFile = activity.audioFile;
        // The poll ceiling comes from AppUtils.estimateProcessingSteps applied to the audio size,
        // with 0 used when there is no file. pollCount is compared against the ceiling but is not
        // incremented here. Once the ceiling is reached, polling stops and the idle UI returns
        // with the task id shown.
        if (count >= AppUtils.computePollCount(audioFile != null ? audioFile.length() : 0L)) {
            activity.cancelDelayedTask();
            activity.isTranscribing = false;
            activity.progressBar.setVisibility(View.GONE);
            activity.startButton.setEnabled(true);
            // 超过轮询上限仍在生成，放弃加载界面，回到初始状态
            activity.hideLoadingPanel();
            activity.resultText.setText("小晨还在努力生成，请稍后再试");
            activity.statusText.setText("结果生成时间较长，请稍后再试，TaskId: " + taskId);
        } else {
            // Cancelling first keeps at most one poll queued, because delayedTask remembers only
            // the latest task. The next check runs 1.5 seconds later on delayHandler as a
            // CombinedResultTask3 built with argument 2.
            activity.cancelDelayedTask();
            CombinedResultTask3 task = activity.delayedTask = new CombinedResultTask3(activity, taskId, 2);
            activity.delayHandler.postDelayed(task, 1500L);
        }
    }

    public static void shareHtmlFile(CombinedResultActivity activity, String html) {
        // Writes the page into a share folder under the app cache directory. The timestamp in the
        // name changes once per second, so separate shares do not overwrite each other. The file
        // is then exposed through FileProvider under the authority packageName.fileprovider, which
        // must match the app's declared provider. The read grant lets the chosen app open the
        // content URI. Any failure is logged and shown as a toast.
        try {
            File dir = new File(activity.getCacheDir(), "share");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "录音总结_" + timestampForFileName() + ".html");
            Writer writer = new FileWriter(file);
            try {
                writer.write(html);
            } finally {
                writer.close();
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.attachFileName(intent, file);
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    TextUtils.isEmpty(activity.title) ? "录音总结" : activity.title);
            intent.putExtra(Intent.EXTRA_TEXT,
                    "录音总结（含摘要、思维导图、原文），用浏览器打开可查看完整内容");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "分享录音总结"));
        } catch (Exception e) {
            Log.e(TAG, "导出 HTML 文件失败: " + e.getMessage(), e);
            Toast.makeText(activity, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 拼接生成思维导图所用的原文 */
    public static String buildMindmapSource(ComponentHolder result) {
        // Produces one line per segment via AppUtils.formatSpeakerLine, using the segment name and
        // its path field, which this class uses as the spoken text. Lines that format as empty are
        // skipped. A missing result, transcript or segment list yields "", which showMindmapView
        // treats as no data.
        if (result != null) {
            TranscriptResult transcript = (TranscriptResult) result.secondary;
            if (transcript != null && transcript.sentences != null) {
                StringBuilder sb = new StringBuilder();
                for (TransferState seg : (ArrayList<TransferState>) transcript.sentences) {
                    String line = AppUtils.formatSpeakerText(seg.name, seg.path);
                    if (line.isEmpty()) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }
                return sb.toString();
            }
        }
        return "";
    }

    /** 从 PlaybackHolder 构建转写文本 */
    public static String buildTranscriptText(ComponentHolder result) {
        // Same walk as buildMindmapSource, but formatSubtitleLine also receives the start time.
        // startSummaryGeneration uses this text, and an empty result makes it skip the summary
        // altogether.
        if (result != null) {
            TranscriptResult transcript = (TranscriptResult) result.secondary;
            if (transcript != null && transcript.sentences != null) {
                StringBuilder sb = new StringBuilder();
                for (TransferState seg : (ArrayList<TransferState>) transcript.sentences) {
                    String name = seg.name;
                    String path = seg.path;
                    String line = AppUtils.formatSubtitleLine(seg.startTime, name, path);
                    if (line.isEmpty()) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }
                return sb.toString();
            }
        }
        return "";
    }

    /** 提取转写正文为纯文本（无时间戳/说话人标注） */
    public static String buildPlainText(ComponentHolder result) {
        // Keeps only the text of each segment, with empty ones dropped and one segment per line.
        // generateTitle uses this when no edited transcript exists.
        if (result != null) {
            TranscriptResult transcript = (TranscriptResult) result.secondary;
            if (transcript != null && transcript.sentences != null) {
                StringBuilder sb = new StringBuilder();
                for (TransferState seg : (ArrayList<TransferState>) transcript.sentences) {
                    String path = seg.path;
                    if (path != null && !path.isEmpty()) {
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(seg.path);
                    }
                }
                return sb.toString();
            }
        }
        return "";
    }

    public static String formatFileDate(File file) {
        // File.lastModified returns 0 for a file that does not exist, which formats as the epoch
        // date. A null file throws inside the try and yields "".
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(file.lastModified()));
        } catch (Exception e) { return ""; }
    }

    /** 毫秒转 MM:SS 格式（用于显示） */
    public static String formatMillis(int millis) {
        // Integer division truncates, and minutes are not wrapped into hours. For example, 125,000
        // ms gives "02:05" and 3,725,000 ms gives "62:05".
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String getDurationText(ComponentHolder result) {
        if (result == null) return "";
        TranscriptResult transcript = (TranscriptResult) result.secondary;
        if (transcript == null || transcript.sentences == null || transcript.sentences.isEmpty()) return "";
        // Takes the largest elapsed value among the segments as the recording length, since
        // elapsed serves as a segment's end time elsewhere in this class. For example, 3,725,000
        // ms gives 3725 s, which is h=1, m=2, s=5, so "1:02:05". A value of 65,000 gives "01:05",
        // and a maximum of zero or less yields "".
        long maxEnd = 0;
        for (TransferState s : (ArrayList<TransferState>) transcript.sentences) if (s.elapsed > maxEnd) maxEnd = s.elapsed;
        if (maxEnd <= 0) return "";
        long sec = maxEnd / 1000, h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        if (h > 0) return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    public static String timestampForFileName() {
        // Gives names such as yyyyMMdd_HHmmss, so two files made within the same second get the
        // same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /** 加载已保存的编辑版 */
    public final void loadEditedTranscript() {
        // Edits are stored per file name rather than full path, with "default" used when there is
        // no audio file. An empty or missing entry leaves editedTranscript untouched, and
        // updateEditToggle then syncs the button, clearing isEditMode if there is no edit.
        String key = "edit_transcription_";
        if (audioFile != null) key += audioFile.getName();
        else key += "default";
        SharedPreferences prefs = getSharedPreferences("transcription_edits", Context.MODE_PRIVATE);
        String saved = prefs.getString(key, null);
        if (saved != null && !saved.isEmpty()) {
            this.editedTranscript = saved;
            this.isEditMode = false;  // 默认显示编辑版
        }
        updateEditToggle();
    }

    public final String withTitleHeading(String body) {
        // Example: title " 周会 " with body "x" gives "# 周会\n\nx". A blank title returns the body
        // unchanged, and a null body gives just the heading and a blank line.
        String t = this.title;
        if (t == null || t.trim().isEmpty()) return body;
        return "# " + t.trim() + "\n\n" + (body != null ? body : "");
    }

    public final void renderMarkdown(String markdown) {
        // Without a markdown renderer the raw markdown text is shown as-is; null becomes "" on
        // both paths.
        DeviceConnectHandler renderer = markdownRenderer;
        if (renderer == null) {
            resultText.setText(markdown == null ? "" : markdown);
            return;
        }
        renderer.renderMarkdown(resultText, markdown == null ? "" : markdown);
    }

    public final void startSummaryGeneration(ComponentHolder result) {
        // An empty transcript clears all three summary flags and posts CombinedResultTask2 with
        // argument 2 to the UI thread instead of calling the model. Otherwise the first model
        // request asks only for a comma-separated list of person names. ResultCallback is built
        // with the transcript, so it has both the reply and the source text.
        String transcript = buildTranscriptText(result).trim();
        if (transcript.isEmpty()) {
            Log.w(TAG, "转写原文为空，跳过摘要生成");
            isFormattingSummary = false;
            isSummarizing = false;
            isTranscriptPending = false;
            runOnUiThread(new CombinedResultTask2(this, 2));
            return;
        }
        isFormattingSummary = true;
        formatStartTime = System.currentTimeMillis();
        isSummarizing = true;
        summaryError = null;
        File audioFile = this.audioFile;
        // Adds the audio path to the static ResultCacheManager.activeKeys set, which
        // hasPendingFormattedSummary reads. The set outlives this activity instance, and onDestroy
        // removes this file's key.
        if (audioFile != null) {
            String absolutePath = audioFile.getAbsolutePath();
            if (absolutePath != null && !absolutePath.isEmpty()) {
                ResultCacheManager.activeKeys.add(absolutePath);
            }
        }
        Log.i(TAG, "⏱ 开始生成摘要，原文长度: " + transcript.length());
        aiClient.request("从下面这段会议转写里，找出所有出现的人名（包括真实姓名、昵称、外号、简称）。\n要求：\n1. 只输出名字，用逗号分隔，一行输出完，不要换行分点\n2. 不要输出任何解释、说明或别的内容\n3. 宁可多列一些可疑的，也不要漏\n\n待整理内容：\n"
                .concat(transcript), new SummaryCallback(this, transcript));
    }

    /** 用大模型为录音生成标题 */
    public final void generateTitle(ComponentHolder result) {
        // Runs only when no title request is in flight and an audio file exists. An edited
        // transcript takes priority over the plain segment text, and only the first 2000
        // characters go into the prompt. isTitleGenerating is set before the asynchronous call, so
        // a second call made before the reply arrives is ignored.
        if (!isTitleGenerating && audioFile != null) {
            String edited = this.editedTranscript;
            String source;
            if (edited != null && !edited.isEmpty()) {
                source = this.editedTranscript;
            } else {
                source = buildPlainText(result);
            }
            if (source != null && !source.trim().isEmpty()) {
                String prompt = StringConcat.concat("你是专业的录音标题生成助手。请根据下面的录音转写内容，生成一个简洁准确的录音标题。\n要求：\n1. 标题不超过15个字\n2. 只输出标题本身，不要输出引号、序号、前缀或任何解释说明\n3. 直接输出标题文字，不要换行\n4. 标题中不得出现任何人名，也不得出现\"说话人1\"这类代号或任何职务称呼，\n   直接用事项或主题命名（例如\"年度总结与年终奖说明\"）\n\n待整理内容：\n",
                        source.length() > 2000 ? source.substring(0, 2000) : source);
                isTitleGenerating = true;
                aiClient.request(prompt, new CombinedResultCallback(this, 2));
            }
        }
    }

    public final void resetRegenerateButton() {
        // Clears the regenerating flag and restores the button's label and enabled state; a null
        // button leaves only the flag changed.
        isRegenerating = false;
        TextView button = this.regenerateButton;
        if (button != null) {
            button.setText("重新生成");
            this.regenerateButton.setEnabled(true);
        }
    }

    public final void runInBackground(Runnable task) {
        // After onDestroy calls shutdownNow the executor rejects new work. Swallowing
        // RejectedExecutionException means late background requests are simply dropped instead of
        // crashing the activity.
        try {
            ioExecutor.execute(task);
        } catch (RejectedExecutionException e) {
        }
    }

    public final void saveTextFile(String text, String title) {
        File outputFile;
        try {
            // Saves to a subfolder of the public Documents directory and uses title verbatim as
            // the file name. Any exception sets outputFile to null, which selects the failure
            // toast below.
            File downloads = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS), "晨光助手");
            if (!downloads.exists()) {
                downloads.mkdirs();
            }
            outputFile = new File(downloads, title + ".txt");
            Writer writer = new FileWriter(outputFile);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("保存文件失败: "), TAG);
            outputFile = null;
        }
        if (outputFile != null) {
            Toast.makeText(this, "已保存到: 晨光助手/" + outputFile.getName(), Toast.LENGTH_LONG).show();
            // The media scan makes the new file visible to other apps and to file browsers that
            // read the media store.
            MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()}, null, null);
        } else {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    public final void shareRecording() {
        // Shares only when the audio file exists and no summary or content generation is running
        // or pending, so the shared page never captures a half-built summary.
        if (isSharePreparing) {
            return;
        }
        File audioFile = this.audioFile;
        if (audioFile != null && audioFile.exists()) {
            if (!isFormattingSummary && !hasPendingFormattedSummary() && !isContentGenerating) {
                if (taskResult == null) {
                    Toast.makeText(this, "暂无可分享的内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                String shareJson;
                try {
                    shareJson = buildShareJson();
                } catch (Exception e) {
                    Log.e(TAG, "生成分享数据失败: " + e.getMessage(), e);
                    Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The guard flag is set before the asynchronous upload. When the content is empty,
                // the failure goes through the same callback, so both outcomes are handled in one
                // place.
                isSharePreparing = true;
                Toast.makeText(this, "正在生成分享页…", Toast.LENGTH_SHORT).show();
                if (shareService == null) {
                    shareService = new ShareApiClient();
                }
                ShareApiClient service = shareService;
                CombinedResultCallback callback = new CombinedResultCallback(this, 6);
                if (TextUtils.isEmpty(shareJson)) {
                    service.notifyFailure("分享内容为空", callback);
                } else {
                    // 随机生成 16 字节的分享页 ID（十六进制）
                    byte[] idBytes = new byte[16];
                    ShareApiClient.RANDOM.nextBytes(idBytes);
                    StringBuilder hex = new StringBuilder(32);
                    for (int i = 0; i < 16; i++) {
                        byte b = idBytes[i];
                        hex.append(Character.forDigit(b >> 4 & 0xf, 16));
                        hex.append(Character.forDigit(b & 0xf, 16));
                    }
                    String pageId = hex.toString();
                    String fileName = com.baidu.mapapi.map.f_2.j(pageId, ".json");
                    String dataUrl = StringConcat.appendAndBuild(new StringBuilder(), ShareApiClient.DATA_BASE_URL, fileName);
                    String pageUrl = StringConcat.appendAndBuild(new StringBuilder(), ShareApiClient.PAGE_BASE_URL, pageId);
                    Request request = new Request.Builder().url(ShareApiClient.UPLOAD_BASE_URL + fileName)
                            .post(RequestBody.create(shareJson, ShareApiClient.JSON_MEDIA_TYPE)).build();
                    Log.d("SharePageService",
                            StringBuilders.concat("开始上传分享数据, 文件名: ", fileName,
                            ", 内容长度: ").append(shareJson.length()).toString());
                    // The upload is asynchronous; ShareUploadCallback receives the callback plus
                    // the data and page URLs to report on completion.
                    service.httpClient.newCall(request).enqueue(new ShareUploadCallback(service, callback, dataUrl, pageUrl, 0));
                }
                return;
            }
            // Reached while the formatted summary, a pending summary or other content generation
            // is still in progress.
            Toast.makeText(this, "小晨正在生成内容，请稍候再分享", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "未找到录音文件", Toast.LENGTH_SHORT).show();
    }

    public final void showHint(String message) {
        // The overlay and its text are looked up lazily on first use. The touch listener is
        // attached so taps on the overlay do not reach the views beneath it.
        if (hintOverlay == null) {
            hintOverlay = findViewById(R.id.hint_overlay);
        }
        if (hintText == null) {
            hintText = findViewById(R.id.hint_text);
        }
        if (hintOverlay != null) {
            if (hintText != null) {
                hintText.setText(message);
            }
            hintOverlay.setVisibility(View.VISIBLE);
            hintOverlay.setOnTouchListener(new ConsumeTouchListener());
        }
    }

    public final void showMindmapView() {
        // Checks run in order of cost: a mind map already rendered in the WebView is just shown;
        // existing JSON is rendered without a model call; only when neither exists is a new mind
        // map requested.
        viewMode = 3;
        updateTabVisibility();
        if (taskResult == null) {
            resultText.setText("暂无思维导图数据");
            return;
        }

        if (useWebViewMindmap) {
            mindmapWebView.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.GONE);
            return;
        }

        String sourceText = mindmapJson;
        if (sourceText != null && !sourceText.isEmpty()) {
            Log.i(TAG, "使用已有思维导图JSON，长度: " + sourceText.length());
            renderMindmapWebView();
            return;
        }

        // An empty source means the transcript has no usable segments, so no request is sent.
        String fullText = buildMindmapSource(taskResult);
        if (fullText.isEmpty()) {
            resultText.setText("暂无思维导图数据");
            return;
        }

        resultText.setText("正在使用AI生成思维导图，请稍候...");
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("豆包AI正在生成思维导图...");

        final String mindmapSystemPrompt = "你是一个专业的思维导图生成助手。请根据提供的会议/对话转写内容，生成一个层级清晰的思维导图。\n\n要求：\n" +
                "1. 必须输出严格的 JSON 数组格式，每个元素包含 \"Title\" 和 \"Topic\" 两个字段\n" +
                "2. \"Title\" 是节点标题（字符串），\"Topic\" 是子节点数组（可空数组 []）\n" +
                "3. 层级结构：根节点 1-3 个 → 每个根节点下子节点 2-10 个 → 可再展开 1-2 层，总深度不超过 4 层\n" +
                "4. 覆盖对话中的所有关键主题，不遗漏重要内容，节点标题简洁明确\n" +
                "5. 只输出纯 JSON 数组，不要输出任何解释、前言、总结或 Markdown 代码块标记（不要输出 ```json 或 ```）\n\n" +
                "输出格式示例：\n" +
                "[{\"Title\":\"会议主题\",\"Topic\":[{\"Title\":\"议题一\",\"Topic\":[{\"Title\":\"要点A\",\"Topic\":[]},{\"Title\":\"要点B\",\"Topic\":[]}]},{\"Title\":\"议题二\",\"Topic\":[{\"Title\":\"决策事项\",\"Topic\":[]}]}]}]\n\n" +
                "内容约束（优先级高于上面的示例）：\n" +
                "6. 不要写出任何真实姓名。转写来自语音识别，姓名未必准确。发言者用原文已有的标注指代（形如\"说话人1\"）；被提到但没有发言的人用\"一位同事\"\"对方\"这类中性说法，不要推测关系\n" +
                "7. 不要推断、标注或暗示任何人的身份、职务、角色（老板、领导、员工、客户、甲方等），原文里出现的这类词也一并去掉，节点用事项、主题或数据命名\n" +
                "8. 只在原文明确标注了说话人时才做归属；不确定是谁说的就直接叙述内容\n" +
                "9. 只替换姓名与身份词，不得因此省略其承担的事实、数据与结论\n\n" +
                "仍然只输出纯 JSON 数组，不要输出任何解释、前言或 Markdown 代码块标记。";

        // The system prompt and the transcript go as separate arguments, and ImageResultCallback
        // with argument 3 receives the model's reply.
        chatClient.generateMindmap(mindmapSystemPrompt, fullText, new CombinedResultCallback(this, 3));
    }

    public final void showSummaryView() {
        // Switching tabs hides the WebView and transcript panel and gives the text view a 16dp top
        // margin; the transcript tab sets it back to 0.
        viewMode = 2;
        updateTabVisibility();
        mindmapWebView.setVisibility(View.GONE);
        resultText.setVisibility(View.VISIBLE);
        if (transcriptPanel != null) transcriptPanel.setVisibility(View.GONE);
        if (resultText != null) {
            ViewGroup.LayoutParams lp = resultText.getLayoutParams();
            if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (android.widget.FrameLayout.LayoutParams) lp;
                mlp.topMargin = dpToPx(16);
                resultText.setLayoutParams(mlp);
            }
        }
        mindmapWebView.setVisibility(View.GONE);
        resultText.setVisibility(View.VISIBLE);
        StringBuilder logLine = new StringBuilder("showSummaryResult: formattedSummaryMarkdown=");
        String formatted = this.formattedSummaryMarkdown;
        Log.d(TAG, logLine.append(formatted != null ? (Object) Integer.valueOf(formatted.length()) : "null").toString());
        Log.d(TAG, "showSummaryResult: isFormattingSummary=" + isFormattingSummary);
        Log.d(TAG, "showSummaryResult: hasPendingFormattedSummary=" + hasPendingFormattedSummary());
        String current = this.formattedSummaryMarkdown;
        // Display priority is: the formatted summary; then, once nothing is running or pending,
        // the stored error, then the raw summary from taskResult, then "no result"; otherwise the
        // "still generating" message.
        if (current != null && !current.isEmpty()) {
            renderMarkdown(withTitleHeading(this.formattedSummaryMarkdown));
            return;
        }
        if (!isFormattingSummary && !hasPendingFormattedSummary()) {
            String error = this.summaryError;
            if (error != null && !error.isEmpty()) {
                renderMarkdown("摘要生成失败：" + this.summaryError
                        + "\n\n可以点上方「重新生成」重试。");
                return;
            }
            ComponentHolder result = this.taskResult;
            if (result != null) {
                String rawSummary = (String) result.tertiary;
                if (rawSummary != null && !rawSummary.isEmpty()) {
                    // 没有格式化摘要时，回退到接口返回的原始摘要
                    try {
                        // Falls back to the raw summary JSON. The content shown is the
                        // Summarization object's ParagraphTitle and ParagraphSummary, each
                        // included only when present and not null. A non-object Summarization
                        // shows a format error, and a parse failure shows the exception message.
                        JsonObject object = new Gson().fromJson((String) this.taskResult.tertiary, JsonObject.class);
                        if (object.has("Summarization") && object.get("Summarization").isJsonObject()) {
                            JsonObject summarization = object.get("Summarization").getAsJsonObject();
                            StringBuilder sb = new StringBuilder("## 摘要结果\n\n");
                            if (summarization.has("ParagraphTitle") && !summarization.get("ParagraphTitle").isJsonNull()) {
                                String paragraphTitle = summarization.get("ParagraphTitle").getAsString();
                                sb.append("### 标题\n");
                                sb.append(paragraphTitle);
                                sb.append("\n\n");
                            }
                            if (summarization.has("ParagraphSummary")
                                    && !summarization.get("ParagraphSummary").isJsonNull()) {
                                String paragraphSummary = summarization.get("ParagraphSummary").getAsString();
                                sb.append("### 内容\n");
                                sb.append(paragraphSummary);
                                sb.append("\n");
                            }
                            // If neither field was present, only the section header remains, so a
                            // "no content" line is appended instead of showing an empty section.
                            if (sb.toString().trim().equals("## 摘要结果")) {
                                sb.append("暂无摘要内容");
                            }
                            renderMarkdown(withTitleHeading(sb.toString()));
                        } else {
                            renderMarkdown("摘要数据格式错误");
                        }
                    } catch (Exception e) {
                        renderMarkdown(com.baidu.mapapi.map.f_2.l(e,
                                new StringBuilder("解析摘要结果失败: "),
                                TAG, "解析摘要结果失败: ")
                                .append(e.getMessage()).toString());
                    }
                    return;
                }
            }
            renderMarkdown("暂无摘要结果");
            return;
        }
        renderMarkdown("小晨正在生成摘要，请稍候...");
    }

    public final void showTranscriptView() {
        // Sets the transcript tab's layout: the transcript panel is visible and the text view has
        // no top margin, the reverse of the summary tab.
        viewMode = 1;
        updateTabVisibility();
        mindmapWebView.setVisibility(View.GONE);
        resultText.setVisibility(View.VISIBLE);
        if (transcriptPanel != null) transcriptPanel.setVisibility(View.VISIBLE);
        if (resultText != null) {
            ViewGroup.LayoutParams lp = resultText.getLayoutParams();
            if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (android.widget.FrameLayout.LayoutParams) lp;
                mlp.topMargin = dpToPx(0);
                resultText.setLayoutParams(mlp);
            }
        }
        // With no transcript at all, the message depends on isTranscribing, and the panel is
        // hidden again.
        if (taskResult == null || (TranscriptResult) taskResult.secondary == null) {
            resultText.setText(isTranscribing ? "小晨正在处理原文，请稍候..." : "暂无转写结果");
            if (transcriptPanel != null) transcriptPanel.setVisibility(View.GONE);
            return;
        }

        // The edited version is plain text with no timing or click spans, so the movement method
        // is removed.
        if (editedTranscript != null && !editedTranscript.isEmpty() && !isEditMode) {
            resultText.setText(editedTranscript);
            resultText.setMovementMethod(null);
            return;
        }

        ArrayList<TransferState> segments = ((TranscriptResult) taskResult.secondary).sentences;
        if (segments == null || segments.isEmpty()) {
            resultText.setText(isTranscribing ? "小晨正在处理原文，请稍候..." : "暂无转写内容");
            return;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        String lastSpeaker = null;
        // Each segment renders as "start - end label" on one line and its text on the next,
        // followed by a blank line. A change of speaker adds one more newline, leaving a wider gap
        // between speaker blocks. A null name is shown as "未知".
        for (int i = 0; i < segments.size(); i++) {
            TransferState seg = segments.get(i);
            String speaker = seg.name != null ? seg.name : "未知";
            if (!speaker.equals(lastSpeaker) && lastSpeaker != null) {
                sb.append("\n");
            }
            int lineStart = sb.length();
            // The range shows startTime and elapsed; for example, 65,000 and 72,500 ms give "01:05
            // - 01:12".
            int durationMs = (int) seg.elapsed;
            String timeStr = formatMillis((int) seg.startTime) + " - " + formatMillis(durationMs);
            sb.append(timeStr);
            sb.setSpan(new ForegroundColorSpan(getColor(R.color.tab_active_text)),
                lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(11, true),
                lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" ");

            int speakerStart = sb.length();
            sb.append("说话人").append(speaker);
            sb.setSpan(new ForegroundColorSpan(getColor(R.color.text_primary)),
                speakerStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD),
                speakerStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(12, true),
                speakerStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");

            String pathText = seg.path;
            sb.append(pathText);
            int pathEnd = sb.length();

            final int segIdx = i;
            final long segStart = seg.startTime;
            // The click span covers the time, label and text, so a tap anywhere in the block
            // reports this segment's index and start time.
            sb.setSpan(new SentenceClickSpan(this, segIdx, segStart),
                lineStart, pathEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The 14sp size is applied only to the text part, whose start is recovered from the
            // builder's length minus the text length.
            sb.setSpan(new AbsoluteSizeSpan(14, true),
                sb.length() - pathText.length(), pathEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.append("\n\n");
            lastSpeaker = speaker;
        }
        resultText.setText(sb);
        // LinkMovementMethod is what routes taps to clickable spans in a TextView. The transparent
        // highlight stops the tapped block from flashing a colour.
        resultText.setMovementMethod(LinkMovementMethod.getInstance());
        resultText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 在主线程投递 UI 进度更新
     */
    public final void postUiUpdate() {
        // The main-looper handler and its runnable are created on first use. Removing before
        // posting means repeated calls leave only one update queued.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
            mainTask = new PlaybackProgressRunnable(this, 1);
        }
        if (mainHandler != null && mainTask != null) {
            mainHandler.removeCallbacks(mainTask);
            mainHandler.post(mainTask);
        }
    }

    public final void postWorkerUpdate() {
        // The previous worker runnable is cancelled before a new one is created, so at most one is
        // ever queued on handler.
        cancelWorkerUpdate();
        handlerTask = new PlaybackProgressRunnable(this, 0);
        handler.post(handlerTask);
    }

    /**
     * 取消UI通道更新，并清除当前句子索引
     */
    public final void cancelUiUpdate() {
        // Clearing the index ensures the next UI update starts with no highlighted sentence.
        if (mainHandler != null && mainTask != null) {
            mainHandler.removeCallbacks(mainTask);
        }
        currentSentenceIndex = -1;
    }

    public final void cancelDelayedTask() {
        // Clearing the reference after removal lets later calls see that nothing is scheduled.
        if (delayedTask != null) {
            delayHandler.removeCallbacks(delayedTask);
            delayedTask = null;
        }
    }

    /**
     * 取消工作线程更新（不影响UI通道）
     */
    public final void cancelWorkerUpdate() {
        // Touches only handlerTask, leaving mainTask and the delayed poll scheduled.
        if (handlerTask != null) {
            handler.removeCallbacks(handlerTask);
            handlerTask = null;
        }
    }

    public final void finishLoadingIfIdle() {
        // Runs only after both the transcript and content generation have finished. It reloads
        // saved edits before re-rendering, so the transcript tab shows the edited version if one
        // exists; the other tabs are not re-rendered.
        if (!isTranscriptPending && !isContentGenerating) {
            hideLoadingPanel();
            loadEditedTranscript();
            if (viewMode == 1) {
                showTranscriptView();
            }
        }
    }

    public final void updateTabVisibility() {
        // Without transcript segments every panel is hidden. Otherwise the summary panel appears
        // only in mode 2 when a formatted or raw summary exists, the mind map panel only in mode 3
        // when JSON exists, and the transcript panel in mode 1 regardless of content.
        ComponentHolder result = this.taskResult;
        boolean hasTranscript = false;
        if (result != null) {
            TranscriptResult transcript = (TranscriptResult) result.secondary;
            hasTranscript = transcript != null && transcript.sentences != null && !transcript.sentences.isEmpty();
        }
        if (!hasTranscript) {
            if (summaryPanel != null) summaryPanel.setVisibility(View.GONE);
            if (mindmapPanel != null) mindmapPanel.setVisibility(View.GONE);
            if (transcriptPanel != null) transcriptPanel.setVisibility(View.GONE);
            return;
        }
        boolean hasSummary;
        String formatted = this.formattedSummaryMarkdown;
        if (formatted == null || formatted.isEmpty()) {
            ComponentHolder current = this.taskResult;
            if (current != null) {
                String rawSummary = (String) current.tertiary;
                hasSummary = rawSummary != null && !rawSummary.isEmpty();
            } else {
                hasSummary = false;
            }
        } else {
            hasSummary = true;
        }
        String json = this.mindmapJson;
        boolean hasMindmap = json != null && !json.isEmpty();
        if (summaryPanel != null) {
            summaryPanel.setVisibility(viewMode == 2 && hasSummary ? View.VISIBLE : View.GONE);
        }
        if (mindmapPanel != null) {
            mindmapPanel.setVisibility(viewMode == 3 && hasMindmap ? View.VISIBLE : View.GONE);
        }
        if (transcriptPanel != null) {
            transcriptPanel.setVisibility(viewMode == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 加载时长标签
     */
    public final void loadDurationLabel() {
        // Reads the duration in milliseconds from the file's metadata on the calling thread. Any
        // failure, or a missing key, leaves the label at "00:00". Play starts enabled while pause
        // and stop stay disabled until playback begins.
        if (audioFile != null && audioFile.exists()) {
            playButton.setEnabled(true);
            pauseButton.setEnabled(false);
            stopButton.setEnabled(false);
            progressSeekBar.setProgress(0);
            currentTimeView.setText("00:00");
            File mp3File = audioFile;
            String durStr = null;
            try {
                android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                String durationStr;
                try {
                    retriever.setDataSource(mp3File.getAbsolutePath());
                    durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    retriever.release();
                }
                if (durationStr != null) {
                    int duration = Integer.parseInt(durationStr);
                    durStr = formatMillis(duration);
                }
            } catch (Exception e) {
            }
            String durLabel = durStr != null ? durStr : "00:00";
            durationView.setText(durLabel);
        } else {
            playButton.setEnabled(false);
            pauseButton.setEnabled(false);
            stopButton.setEnabled(false);
            progressSeekBar.setProgress(0);
            currentTimeView.setText("00:00");
            durationView.setText("00:00");
        }
    }

    /** 更新编辑按钮状态 */
    public final void updateEditToggle() {
        if (editToggleButton == null) return;
        // Without an edit the toggle is hidden and edit mode is cleared. With an edit, the label
        // names the view the tap switches to: "显示编辑版" while the original is showing (isEditMode
        // true).
        if (this.editedTranscript == null || this.editedTranscript.isEmpty()) {
            editToggleButton.setVisibility(View.GONE);
            isEditMode = false;
            return;
        }
        editToggleButton.setVisibility(View.VISIBLE);
        editToggleButton.setText(isEditMode ? "显示编辑版" : "查看原文");
    }

    /** 为分享 Intent 附带文件名 */
    public final void attachFileName(Intent intent, File file) {
        // The title extra plus ClipData let receiving apps show the file name, and the grant on
        // the clip URI gives read access. A failure here is logged, and the intent is still sent
        // without the clip.
        String name = file.getName();
        intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.setClipData(ClipData.newUri(getContentResolver(), name, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("附加文件名失败: "), TAG);
        }
    }

    /**
     * 启动时检查音频，有效则延迟开始处理
     */
    public final void startAutoPipeline() {
        // Files under 1024 bytes, and paths already recorded in empty_audio_cache as having no
        // speech, stop here with a message. This avoids an upload that cannot produce a
        // transcript.
        if (audioFile != null && audioFile.exists()) {
            // 先快速检查文件大小，过滤空文件
            if (audioFile.length() < 1024) {
                resultText.setText("音频文件无有效内容，暂无法转写和摘要");
                statusText.setText("音频文件内容为空");
                startButton.setEnabled(true);
                hideLoadingPanel();
                return;
            }

            // 之前已判定为无有效语音的音频直接跳过
            SharedPreferences skipCache = getSharedPreferences("empty_audio_cache", MODE_PRIVATE);
            if (skipCache.getBoolean(audioFile.getAbsolutePath(), false)) {
                resultText.setText("音频未检测到语音内容，暂无法生成转写和摘要");
                statusText.setText("音频无有效语音内容");
                startButton.setEnabled(true);
                hideLoadingPanel();
                return;
            }

            // 显示加载提示
            if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
            resultText.setText("正在自动执行1.1和2.2功能...");
            statusText.setText("开始自动执行1.1上传音频文件...");

            // 延迟500ms后开始处理
            new Handler().postDelayed(new CombinedResultTask2(this, 0), 500L);
        } else {
            statusText.setText("未选择有效的MP3文件");
            startButton.setEnabled(true);
            hideLoadingPanel();
        }
    }

    /** 组装分享页所需的 JSON 数据 */
    public final String buildShareJson() throws JSONException {
        // Assembles the share page payload: title, date, duration, a summary chosen by the same
        // rule as the HTML export, an optional mind map and a transcript array.
        JSONObject object = new JSONObject();
        String title = this.title;
        object.put("title", title == null ? "" : title);
        object.put("dateText", formatFileDate(audioFile));
        object.put("durationText", getDurationText(this.taskResult));
        String formatted = this.formattedSummaryMarkdown;
        String summary;
        if (formatted != null && !formatted.isEmpty()) {
            summary = withTitleHeading(this.formattedSummaryMarkdown);
        } else if (!isFormattingSummary && !hasPendingFormattedSummary()) {
            summary = "（暂无摘要）";
        } else {
            summary = "（摘要正在生成中，请稍后在应用内查看）";
        }
        object.put("summaryMarkdown", summary == null ? "" : summary);
        if (!TextUtils.isEmpty(mindmapJson)) {
            // The mind map is sent as a parsed array. If the JSON does not parse, the key is
            // omitted and the rest of the share continues.
            try {
                object.put("mindmapJson", new JSONArray(mindmapJson));
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e,
                        new StringBuilder("导图 JSON 解析失败，本次分享不带导图: "), TAG);
            }
        }
        JSONArray transcriptArray = new JSONArray();
        try {
            String edited = this.editedTranscript;
            // The edited transcript carries no timing, so its lines are sent with beginTime and
            // endTime of 0. Raw segments send their startTime and elapsed values. Both paths
            // replace a null speaker with "".
            if (edited != null && !edited.isEmpty()) {
                for (SpeakerLine line : buildSpeakerLines(this.taskResult)) {
                    JSONObject item = new JSONObject();
                    String speaker = line.speaker;
                    if (speaker == null) {
                        speaker = "";
                    }
                    item.put("speaker", speaker);
                    String text = line.text;
                    if (text == null) {
                        text = "";
                    }
                    item.put("text", text);
                    item.put("beginTime", 0);
                    item.put("endTime", 0);
                    transcriptArray.put(item);
                }
            } else {
                ComponentHolder result = this.taskResult;
                if (result != null) {
                    TranscriptResult transcript = (TranscriptResult) result.secondary;
                    if (transcript != null) {
                        ArrayList segments = transcript.sentences;
                        if (segments != null) {
                            for (TransferState seg : (ArrayList<TransferState>) segments) {
                                String path = seg.path;
                                if (path != null && !path.trim().isEmpty()) {
                                    JSONObject item = new JSONObject();
                                    String speaker = seg.name;
                                    if (speaker == null) {
                                        speaker = "";
                                    }
                                    item.put("speaker", speaker);
                                    item.put("text", seg.path.trim());
                                    item.put("beginTime", seg.startTime);
                                    item.put("endTime", seg.elapsed);
                                    transcriptArray.put(item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception partway through keeps the items collected so far, and the array is
            // still attached below.
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("组装原文数组失败: "), TAG, e);
        }
        object.put("transcript", transcriptArray);
        return object.toString();
    }

    /** 按说话人拆分原文：优先使用编辑版中的【说话人X】标记，否则使用转写分段 */
    public final ArrayList<SpeakerLine> buildSpeakerLines(ComponentHolder result) {
        // The edited text is parsed into blocks, each started by a tag line; its non-blank lines
        // are joined with spaces. For example, "【说话人1】\n你好\n大家好\n【说话人2】\n开始" gives ("1", "你好 大家好")
        // and ("2", "开始"). Text before the first tag gets a null speaker. If no tag appears
        // anywhere, the parsed lines are discarded and the raw segments are used instead.
        ArrayList<SpeakerLine> lines = new ArrayList<>();
        String edited = this.editedTranscript;
        if (edited != null && !edited.trim().isEmpty()) {
            StringBuilder text = new StringBuilder();
            String[] rows = edited.replace("\r\n", "\n").split("\n");
            String speaker = null;
            boolean foundTag = false;
            for (String row : rows) {
                String trimmed = row.trim();
                Matcher matcher = speakerTagPattern.matcher(trimmed);
                if (matcher.matches()) {
                    if (text.length() > 0) {
                        String collected = text.toString().trim();
                        lines.add(new SpeakerLine(speaker, collected));
                        text.setLength(0);
                    }
                    foundTag = true;
                    speaker = matcher.group(1);
                } else if (!trimmed.isEmpty()) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(trimmed);
                }
            }
            if (text.length() > 0) {
                String collected = text.toString().trim();
                lines.add(new SpeakerLine(speaker, collected));
            }
            if (foundTag) {
                return lines;
            }
            lines.clear();
        }
        if (result != null) {
            TranscriptResult transcript = (TranscriptResult) result.secondary;
            if (transcript != null) {
                ArrayList segments = transcript.sentences;
                if (segments != null) {
                    for (TransferState seg : (ArrayList<TransferState>) segments) {
                        String path = seg.path;
                        if (path != null && !path.trim().isEmpty()) {
                            String text = seg.path.trim();
                            String speaker = seg.name;
                            lines.add(new SpeakerLine(speaker, text));
                        }
                    }
                }
            }
        }
        return lines;
    }

    /** 生成不超过 32KB 的分享缩略图 JPEG */
    public final byte[] buildShareThumbnail() {
        try {
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_thumb);
            if (source == null) {
                return null;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            // The longer side is scaled down to at most 160 pixels and is never enlarged; for
            // example, 640x480 uses scale 0.25 and becomes 160x120. JPEG quality is then tried at
            // 80, 55 and 30 until the output fits in 32768 bytes; otherwise null is returned.
            float scale = Math.min(1.0F, (float) 160 / Math.max(width, height));
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, (int) (width * scale)),
                    Math.max(1, (int) (height * scale)), true);
            for (int quality = 80; quality >= 30; quality -= 25) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                byte[] bytes = stream.toByteArray();
                if (bytes.length <= 32768) {
                    return bytes;
                }
            }
            Log.w(TAG, "缩略图压不进 32KB，本次分享不带图");
            return null;
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("生成分享缩略图失败: "), TAG);
            return null;
        }
    }

    public final void renderMindmapWebView() {
        // Inserts the JSON into the render template and loads it with a null base URL. The WebView
        // then replaces the text view.
        String json = this.mindmapJson;
        if (json != null && !json.isEmpty()) {
            Log.i(TAG, "使用WebView渲染思维导图, JSON长度: " + this.mindmapJson.length());
            try {
                InputStream stream = getAssets().open("mindmap/render.html");
                byte[] bytes = new byte[stream.available()];
                stream.read(bytes);
                stream.close();
                String template = new String(bytes, StandardCharsets.UTF_8);
                // Escaping is for a single-quoted JavaScript string: backslashes first, then
                // quotes, and "</" is written as "<\/" so the data cannot end the script element.
                String escapedJson = this.mindmapJson.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");
                String html = template.replace("__MINDMAP_JSON__", escapedJson);
                Log.d(TAG, "HTML长度: " + html.length() + ", JSON片段: "
                        + escapedJson.substring(0, Math.min(100, escapedJson.length())));
                // Cleared before each load so captureMindmapWhenReady waits for the new page
                // instead of acting on an earlier one; the page reports readiness through
                // onMindmapReady.
                isMindmapReady = false;
                mindmapWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                mindmapWebView.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);
                int heightPixels = getResources().getDisplayMetrics().heightPixels;
                ViewGroup.MarginLayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) mindmapWebView.getLayoutParams();
                // The height is the screen height minus 360dp; for example, 2400 px at density 3
                // gives 2400 - 1080 = 1320 px.
                layoutParams.height = heightPixels - dpToPx(360);
                mindmapWebView.setLayoutParams(layoutParams);
                mindmapWebView.setOnTouchListener(new WebViewTouchListener(this, 0));
            } catch (Exception e) {
                Log.e(TAG, "加载思维导图HTML失败", e);
                resultText.setText("思维导图渲染失败");
            }
            return;
        }
        resultText.setText("暂无思维导图数据");
    }

    /** 等待导图渲染完成后截图，最多重试 10 次 */
    public final void captureMindmapWhenReady(float scale, ImageResultCallback callback, int attempt) {
        // Re-checks every 200 ms through MindmapRenderWaiter, carrying the attempt number, so at
        // most about two seconds are spent waiting. After ten attempts the capture is posted
        // anyway, and a warning is logged if the page never reported ready.
        boolean ready = this.isMindmapReady;
        if (!ready && attempt < 10) {
            this.mindmapWebView.postDelayed(new MindmapRenderWaiter(this, scale, callback, attempt), 200L);
            return;
        }
        if (!ready) {
            Log.w(TAG, "导图渲染超时，强制截图");
        }
        this.mindmapWebView.post(new CombinedResultScreenshotTask(this, scale, callback));
    }

    public final int dpToPx(int dp) {
        // The cast truncates; for example, 16dp at density 2.75 gives 44 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before any WebView is created in the process. It makes the WebView draw
        // the whole page rather than only the visible part, which the mind map capture relies on.
        WebView.enableSlowWholeDocumentDraw();

        setContentView(R.layout.activity_combined_result);

        // 创建 Markdown 渲染客户端
        MarkdownBuilder rendererBuilder = DeviceConnectHandler.buildClient(this);
        MessageListener plugin = new MessageListener();
        ((ArrayList) rendererBuilder.plugins).add(plugin);
        markdownRenderer = rendererBuilder.build();

        // 初始化共同控件
        backButton = findViewById(R.id.back_button);
        startButton = findViewById(R.id.start_button);
        resultText = findViewById(R.id.result_text);
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.status_text);
        loadingLayout = findViewById(R.id.loading_layout);
        ProgressBar loadingProgressBar = findViewById(R.id.pb_result_loading);

        warningText = findViewById(R.id.warning_text);
        scrollView = findViewById(R.id.scroll_view);

        // tab 按钮
        transcriptTab = findViewById(R.id.tab_transcript);
        summaryTab = findViewById(R.id.tab_summary);
        mindmapTab = findViewById(R.id.tab_mindmap);

        shareButton = findViewById(R.id.share_button);
        regenerateButton = findViewById(R.id.regenerate_button);
        summaryPanel = findViewById(R.id.ll_summary_panel);
        transcriptPanel = findViewById(R.id.ll_transcript_panel);

        Button backBottomButton = findViewById(R.id.back_bottom_button);
        if (backBottomButton != null) {
            // Most actions are wrapped in DebouncedClickListener. The edit toggle, regenerate, top
            // back, playback, start and tab buttons get the listener directly.
            backBottomButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 12)));
        }
        editToggleButton = findViewById(R.id.edit_toggle_button);
        if (editToggleButton != null) {
            editToggleButton.setOnClickListener(new ResultActionListener(this, 13));
        }
        expandButton = findViewById(R.id.expand_button);
        collapseButton = findViewById(R.id.collapse_button);

        if (expandButton != null) {
            expandButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 14)));
        }
        if (collapseButton != null) {
            collapseButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 15)));
        }
        saveEditButton = findViewById(R.id.save_edit_button);
        cancelEditButton = findViewById(R.id.cancel_edit_button);
        if (saveEditButton != null) {
            saveEditButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 16)));
        }
        if (cancelEditButton != null) {
            cancelEditButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 17)));
        }

        mindmapPanel = findViewById(R.id.mindmap_panel);

        // 导出/复制按钮
        exportTextButton = findViewById(R.id.export_text_button);
        exportMarkdownButton = findViewById(R.id.export_markdown_button);
        copyAllButton = findViewById(R.id.copy_all_button);

        if (exportTextButton != null) {
            exportTextButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 18)));
        }
        if (exportMarkdownButton != null) {
            exportMarkdownButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 19)));
        }
        if (copyAllButton != null) {
            copyAllButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 0)));
        }

        // 重新生成按钮
        if (regenerateButton != null) {
            regenerateButton.setOnClickListener(new ResultActionListener(this, 1));
        }

        // 播放控制控件
        playButton = findViewById(R.id.play_button);
        pauseButton = findViewById(R.id.pause_button);
        stopButton = findViewById(R.id.stop_button);
        progressSeekBar = findViewById(R.id.progress_seekbar);
        currentTimeView = findViewById(R.id.current_time);
        durationView = findViewById(R.id.duration);
        // 初始化Handler
        handler = new Handler();

        // 初始化思维导图WebView
        mindmapWebView = findViewById(R.id.mindmap_webview);
        // Tracks whether the cache lookup was queued; if it was not, startAutoPipeline runs at the
        // end of onCreate.
        boolean cacheSearchStarted = false;
        if (mindmapWebView != null) {
            WebSettings webSettings = mindmapWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // Exposes this activity to page scripts under the name "Android"; only
            // @JavascriptInterface methods such as onMindmapReady are callable from the page.
            mindmapWebView.addJavascriptInterface(this, "Android");
        }

        // 初始化服务
        transcriptionService = new FileUploader(this);
        // TaskIdManager's preferences and Gson are assigned directly after construction, so the
        // manager has no usable storage until these two lines run.
        TaskIdManager idManager = new TaskIdManager();
        idManager.prefs = getSharedPreferences("task_id_cache", Context.MODE_PRIVATE);
        idManager.gson = new Gson();
        taskIdCache = idManager;
        textHelper = new TranscribeSubmitter();
        cacheManager = new ResultCacheManager(this);
        aiClient = new ArticleAiService(0);
        chatClient = new TaskDispatcher(26);

        // 获取传递过来的MP3文件路径
        Intent intent = getIntent();
        if (intent != null) {
            String mp3FilePath = intent.getStringExtra("extra_mp3_file_path");
            taskId = intent.getStringExtra("extra_task_id");

            if (mp3FilePath != null) {
                audioFile = new File(mp3FilePath);
                if (audioFile.exists()) {
                    if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
                    if (scrollView != null) scrollView.setVisibility(View.GONE);
                    statusText.setText("文件已加载，正在查找缓存结果");
                    loadDurationLabel();
                    // The cache lookup for this path runs on ioExecutor as CombinedResultTask3
                    // with argument 0, leaving the loading panel visible until it finishes.
                    runInBackground(new CombinedResultTask3(this, mp3FilePath, 0));
                    cacheSearchStarted = true;
                } else {
                    statusText.setText("文件不存在: " + mp3FilePath);
                    startButton.setEnabled(false);
                    hideLoadingPanel();
                    loadDurationLabel();
                }
            } else {
                statusText.setText("未接收到文件路径");
                startButton.setEnabled(false);
                hideLoadingPanel();
                loadDurationLabel();
            }
        }

        // 设置事件监听器
        backButton.setOnClickListener(new ResultActionListener(this, 2));
        ImageButton exitButton = findViewById(R.id.exit_button);
        if (exitButton != null) {
            exitButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 3)));
        }
        playButton.setOnClickListener(new ResultActionListener(this, 4));
        pauseButton.setOnClickListener(new ResultActionListener(this, 5));
        stopButton.setOnClickListener(new ResultActionListener(this, 6));
        progressSeekBar.setOnSeekBarChangeListener(new CombinedResultSeekListener(this));
        startButton.setOnClickListener(new ResultActionListener(this, 7));

        // tab切换监听
        transcriptTab.setOnClickListener(new ResultActionListener(this, 8));
        summaryTab.setOnClickListener(new ResultActionListener(this, 9));
        mindmapTab.setOnClickListener(new ResultActionListener(this, 10));
        if (shareButton != null) {
            shareButton.setOnClickListener(new DebouncedClickListener(new ResultActionListener(this, 11)));
        }

        // This also runs when the path is missing or the file does not exist. startAutoPipeline
        // then finds no valid file and overwrites the status text with its own message.
        if (!cacheSearchStarted) {
            startAutoPipeline();
        }
    }

    @Override
    public final void onDestroy() {
        // The pending-summary key for this file is removed first. Polling and the worker update
        // are then cancelled and the player is released. Finally, shutdownNow interrupts running
        // background work and drops queued tasks; later runInBackground calls are rejected and
        // ignored.
        super.onDestroy();
        if (audioFile != null) {
            ResultCacheManager.removeActiveKey(audioFile.getAbsolutePath());
        }
        cancelDelayedTask();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
            }
            mediaPlayer = null;
        }
        cancelWorkerUpdate();
        ioExecutor.shutdownNow();
    }

    /** 按当前 viewMode 重新渲染可见的标签页 */
    public final void refreshViews() {
        updateTabVisibility();
        if (viewMode == 2) showSummaryView();
        else if (viewMode == 3) showMindmapView();
        else showTranscriptView();
    }

    /** 播放出错：停止进度更新并释放播放器，下次点播放重新准备 */
    public final void resetPlayback() {
        cancelWorkerUpdate();
        cancelUiUpdate();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
            }
            mediaPlayer = null;
        }
        progressSeekBar.setProgress(0);
    }

    /** 播放结束：停止工作线程进度更新，播放器保留，再次播放从头开始 */
    public final void resetPlaybackState() {
        cancelWorkerUpdate();
    }

    /**
     * 供 WebView 中的导图页面回调
     */
    @JavascriptInterface
    public void onMindmapReady() {
        // JavaScript interface methods are invoked on a WebView background thread, not the UI
        // thread, so the work is posted back with runOnUiThread.
        runOnUiThread(new CombinedResultTask2(this, 1));
    }

    @Override
    public final void onResume() {
        // Each resume queues a background refresh for the current file (CombinedResultTask3 with
        // argument 1). It then re-renders the summary or mind map tab; the transcript tab is not
        // redrawn here.
        super.onResume();
        if (audioFile != null) {
            String currentPath = audioFile.getAbsolutePath();
            runInBackground(new CombinedResultTask3(this, currentPath, 1));
        }
        if (viewMode == 2) showSummaryView();
        else if (viewMode == 3) showMindmapView();
    }

    public final void fetchTaskResult(String taskId) {
        // A scheduled poll is cancelled before the query so a delayed check cannot overlap this
        // direct one. The reply goes to ResultCallback built with the task id.
        cancelDelayedTask();
        isTranscribing = true;
        transcriptionService.enqueueTask(taskId, new SummaryCallback(this, taskId));
    }

    public final boolean hasCachedResult(String taskId) {
        // A cached entry counts only if its label holds an audio path and parsing it yields both
        // transcript segments and a non-empty summary payload. A parse exception is logged and
        // treated as no cache.
        if (taskId == null || cacheManager == null || cacheManager.getResult(taskId) == null) return false;
        TopicOutlineNode cacheData = cacheManager.getResult(taskId);
        if (cacheData == null) return false;

        String mp3Path = cacheData.label;
        if (mp3Path == null || mp3Path.isEmpty()) return false;

        boolean hasTranscriptSegments;
        boolean hasSummaryPayload;
        try {
            ComponentHolder parsed = transcriptionService.parseTranscriptResult(mp3Path, cacheData.summary);
            TranscriptResult transcript = (TranscriptResult) parsed.secondary;
            hasTranscriptSegments = transcript != null
                    && transcript.sentences != null
                    && !transcript.sentences.isEmpty();
            String summaryPayload = (String) parsed.tertiary;
            hasSummaryPayload = summaryPayload != null && !summaryPayload.isEmpty();
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("检查缓存结果失败: "), TAG);
            return false;
        }
        return hasTranscriptSegments && hasSummaryPayload;
    }

    public final boolean hasPendingFormattedSummary() {
        // True only while this file's absolute path is in the static ResultCacheManager.activeKeys
        // set, which startSummaryGeneration adds and onDestroy removes.
        File audioFile = this.audioFile;
        if (audioFile != null) {
            String absolutePath = audioFile.getAbsolutePath();
            if (absolutePath != null && !absolutePath.isEmpty()
                    && ResultCacheManager.activeKeys.contains(absolutePath)) {
                return true;
            }
        }
        return false;
    }

    /** 隐藏加载提示面板 */
    public final void hideLoadingPanel() {
        // The reverse of the loading state set in onCreate and startAutoPipeline: the loading
        // layout is hidden and the scroll view shown. Each view is checked for null, so a layout
        // without them is tolerated.
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
    }
}
