/*
 * Shows an AI-generated Markdown summary and a JSON mind map for one simultaneous-interpretation
 * session, with tabs and several action buttons. onCreate reads the session extras and derives a
 * cache key. It builds the summary, mind-map and chat clients, then either shows both results from
 * the cache or saves the chat history under that key and starts both generations. The
 * summaryRequested and mindMapRequested flags keep each request from being sent twice and choose
 * the placeholder text in showSummary and showMindMap. Mind maps are drawn by injecting the JSON
 * into an HTML template from assets and loading it into the WebView.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dispatch.TaskDispatcher;

import builder.MarkdownBuilder;
import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.ResultCacheManager;
import com.pelverex.ai.service.TopicOutlineNode;
import listener.MessageListener;
import strings.StringUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 同传总结页面：展示 AI 摘要与思维导图
 * <p>
 * 进入后根据是否有缓存决定直接展示或异步生成。
 */
public class SimultaneousSummaryActivity extends AppCompatActivity {
    public static final int DEFAULT_TAB = 0;

    private static final String TAG = "SimulSummaryActivity";

    public static final String EXTRA_ROOM_ID = "extra_room_id";
    public static final String EXTRA_TASK_ID = "extra_task_id";
    public static final String EXTRA_CHAT_HISTORY = "extra_chat_history";
    public static final String EXTRA_PARAGRAPH_SUMMARY = "extra_paragraph_summary";
    /**
     * When present and non-empty, this extra switches the cache key to the fixed "speakdouble"
     * scope instead of roomId and taskId.
     */
    public static final String EXTRA_TASK_ID_FOR_CACHE = "extra_task_id_for_cache";

    public ImageButton backButton;
    public TextView titleText;
    public TextView contentText;
    public WebView mindMapWebView;

    // Loading
    public TextView statusText;

    // 内容区域
    public ScrollView contentScrollView;
    public LinearLayout loadingLayout;

    // Tabs
    public TextView firstTabView;
    public TextView summaryTabView;
    public TextView mindMapTabView;

    // Tab 内容区面板（切换时控制可见性）
    public LinearLayout firstPanel;
    public LinearLayout summaryPanel;
    public LinearLayout mindMapPanel;

    // 选项页按钮
    public TextView optionOne;
    public TextView optionTwo;
    public TextView optionThree;
    public TextView optionFour;

    /**
     * updateTabs and updatePanels only recognise 1 to 3; any other value would deselect every tab
     * and hide every panel.
     */
    public int currentTab = 2; // 1=first, 2=summary, 3=mindmap
    public String summaryText;
    public String mindMapJson;
    public String roomId;
    public String taskId;
    public String chatHistory;
    public String paragraphSummary;
    public String cacheKey;
    /**
     * Set in onCreate just before a request is sent and not cleared in this class; the show
     * methods read it to choose between "generating" and "no data" text.
     */
    public boolean summaryRequested = false;
    public boolean mindMapRequested = false;
    /**
     * Cleared by showMindMap once the template has been filled and handed to the WebView.
     */
    public boolean mindMapPending = false;

    public ArticleAiService summaryClient;
    public TaskDispatcher llmClient;
    public ResultCacheManager cacheStore;

    public DeviceConnectHandler chatController;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simultaneous_summary);

        Intent intent = getIntent();
        roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        taskId = intent.getStringExtra(EXTRA_TASK_ID);
        chatHistory = intent.getStringExtra(EXTRA_CHAT_HISTORY);
        paragraphSummary = intent.getStringExtra(EXTRA_PARAGRAPH_SUMMARY);
        String taskIdForCache = intent.getStringExtra(EXTRA_TASK_ID_FOR_CACHE);

        // A placeholder replaces a missing history, so the prompts and the saved cache entry never
        // carry an empty transcript.
        if (chatHistory == null || chatHistory.isEmpty()) {
            chatHistory = "暂无转写内容";
        }
        // Sessions with a cache task id share the "speakdouble" scope; otherwise the key comes
        // from roomId and taskId, either of which may be null.
        cacheKey = (taskIdForCache != null && !taskIdForCache.isEmpty())
                ? ResultCacheManager.buildCacheKey("speakdouble", taskIdForCache)
                : ResultCacheManager.buildCacheKey(roomId, taskId);

        summaryClient = new ArticleAiService(0);
        llmClient = new TaskDispatcher(26);
        cacheStore = new ResultCacheManager(this);
        MarkdownBuilder handlerBuilder = DeviceConnectHandler.buildClient(this);
        MessageListener messageListener = new MessageListener();
        ((ArrayList) handlerBuilder.plugins).add(messageListener);
        chatController = handlerBuilder.build();

        // initViews must run first: initWebView, initListeners and the cache-hit showSummary call
        // all dereference the fields it sets.
        initViews();
        initWebView();
        initListeners();

        // 缓存检查：命中则直接展示，未命中则异步生成
        TopicOutlineNode cached = cacheStore.getResult(cacheKey);
        // A hit needs both parts non-empty; a cache holding only the summary is ignored and both
        // results are generated again.
        if (cached != null && !cached.detail.isEmpty()
                && !cached.source.isEmpty()) {
            Log.d(TAG, "命中缓存，直接展示");
            summaryText = cached.detail;
            mindMapJson = cached.source;
            if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
            if (contentScrollView != null) contentScrollView.setVisibility(View.VISIBLE);
            showSummary();
        } else {
            Log.d(TAG, "无缓存，开始异步生成");
            // 保存原文缓存
            cacheStore.saveResult(cacheKey, cacheKey,
                    StringUtil.concat(new StringBuilder("{\"chatHistory\":\"")
                    , chatHistory == null ? "" : chatHistory.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
                    , "\"}"), taskId);

            if (!summaryRequested) {
                summaryRequested = true;
                if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
                if (contentScrollView != null) contentScrollView.setVisibility(View.GONE);
                statusText.setText("AI 正在整理摘要...");
                // The paragraph summary is preferred as summary input when present; the full
                // history is used only as a fallback.
                String content = (paragraphSummary != null && !paragraphSummary.isEmpty())
                        ? paragraphSummary : chatHistory;
                String prompt = StringUtil.concat("整理下面的摘要为五部分Markdown，用##标题，不输出其他内容。每部分要求：\n## (1) 概览与背景\n对话性质、参与方、核心目标各一段\n## (2) 核心内容梳理\n先一段概括(≤200字)，再分点详述，附带关键痛点\n## (3) 关键数据与事实\n列出核心数据，无相关内容标注\"无\"\n## (4) 结论与后续行动\n①当前结论 ②待办事项(含人员、优先级、时限)\n## (5) 专家视角\n①风险提示 ②优化建议\n\n待整理内容：\n"
                        , content);
                // Code 0 marks the callback as the summary receiver.
                summaryClient.summarize(prompt, new SimulSummaryCallback(this, 0));
            }

            if (!mindMapRequested) {
                mindMapRequested = true;
                // The prompt asks for an array of Title/Topic nodes; the raw chat history, never
                // the paragraph summary, is passed separately as the content.
                String mindMapPrompt = "你是一个专业的思维导图生成助手。请根据提供的会议/对话转写内容，生成一个层级清晰的思维导图。\n\n"
                        + "要求：\n"
                        + "1. 必须输出严格的 JSON 数组格式，每个元素包含 \"Title\" 和 \"Topic\" 两个字段\n"
                        + "2. \"Title\" 是节点标题（字符串），\"Topic\" 是子节点数组（可空数组 []）\n"
                        + "3. 层级结构：根节点 1-3 个 → 每个根节点下子节点 2-10 个 → 可再展开 1-2 层，总深度不超过 4 层\n"
                        + "4. 覆盖对话中的所有关键主题，不遗漏重要内容，节点标题简洁明确\n"
                        + "5. 只输出纯 JSON 数组，不要输出任何解释、前言、总结或 Markdown 代码块标记（不要输出 ```json 或 ```）\n\n"
                        + "输出格式示例：\n"
                        + "[{\"Title\":\"会议主题\",\"Topic\":[{\"Title\":\"议题一\",\"Topic\":[{\"Title\":\"要点A\",\"Topic\":[]},{\"Title\":\"要点B\",\"Topic\":[]}]},{\"Title\":\"议题二\",\"Topic\":[{\"Title\":\"决策事项\",\"Topic\":[]}]}]}]";
                // Code 2 marks the callback as the mind-map receiver.
                llmClient.generateMindmap(mindMapPrompt,
                        chatHistory, new SimulSummaryCallback(this, 2));
            }
        }
    }

    /**
     * JavaScript is enabled for the page built from the assets template; wide viewport with
     * overview mode fits the page to the screen width, and built-in zoom allows pinch zoom with
     * the on-screen buttons hidden.
     */
    private void initWebView() {
        WebSettings settings = mindMapWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // The WebView client shares its class with other screens and is selected by code 2.
        mindMapWebView.setWebViewClient(new InstructionWebViewClient(this, 2));
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.text_title);
        contentText = findViewById(R.id.text_content);
        mindMapWebView = findViewById(R.id.webview_mindmap);
        ProgressBar loadingBar = findViewById(R.id.loading_bar);
        statusText = findViewById(R.id.status_text);
        contentScrollView = findViewById(R.id.content_scroll);
        loadingLayout = findViewById(R.id.loading_layout);
        firstTabView = findViewById(R.id.first_tab);
        summaryTabView = findViewById(R.id.summary_tab);
        mindMapTabView = findViewById(R.id.mindmap_tab);

        // 面板容器
        firstPanel = findViewById(R.id.first_panel);
        summaryPanel = findViewById(R.id.summary_panel);
        mindMapPanel = findViewById(R.id.mindmap_panel);

        // 选项页按钮
        optionOne = findViewById(R.id.option_one);
        optionTwo = findViewById(R.id.option_two);
        optionThree = findViewById(R.id.option_three);
        optionFour = findViewById(R.id.option_four);
    }

    private void initListeners() {
        backButton.setOnClickListener(new SimulSummaryClickListener(this, 0));
        // Tab listeners use codes 7 to 9 and the option buttons 10 to 12 and 1; the code alone
        // decides what each click does.
        firstTabView.setOnClickListener(new SimulSummaryClickListener(this, 7));
        summaryTabView.setOnClickListener(new SimulSummaryClickListener(this, 8));
        mindMapTabView.setOnClickListener(new SimulSummaryClickListener(this, 9));
        optionOne.setOnClickListener(new SimulSummaryClickListener(this, 10));
        optionTwo.setOnClickListener(new SimulSummaryClickListener(this, 11));
        optionThree.setOnClickListener(new SimulSummaryClickListener(this, 12));
        optionFour.setOnClickListener(new SimulSummaryClickListener(this, 1));

        findViewById(R.id.btn_voice_qa).setOnClickListener(new SimulSummaryClickListener(this, 2));
        findViewById(R.id.btn_fixed_to_mindmap).setOnClickListener(new SimulSummaryClickListener(this, 3));

        findViewById(R.id.btn_offline_translation).setOnClickListener(new SimulSummaryClickListener(this, 4));
        findViewById(R.id.btn_check_detail).setOnClickListener(new SimulSummaryClickListener(this, 5));
        findViewById(R.id.btn_reset).setOnClickListener(new SimulSummaryClickListener(this, 6));
    }

    /**
     * 更新三个 Tab 的选中样式
     */
    public final void updateTabs(int activeTab) {
        // Exactly one tab is styled as active when activeTab is 1, 2 or 3.
        setTabStyle(firstTabView, activeTab == 1);
        setTabStyle(summaryTabView, activeTab == 2);
        setTabStyle(mindMapTabView, activeTab == 3);
    }

    public final void setTabStyle(TextView tab, boolean active) {
        tab.setBackgroundResource(active ? R.drawable.tab_selected_bg : R.drawable.tab_bg);
        tab.setTextColor(getColor(active ? R.color.app_white : R.color.tab_unselected_text));
    }

    /**
     * 根据 currentTab 控制 tab 内容面板的显隐
     * 确保同时只有一个面板可见
     */
    public final void updatePanels() {
        firstPanel.setVisibility(currentTab == 1 ? View.VISIBLE : View.GONE);
        summaryPanel.setVisibility(currentTab == 2 ? View.VISIBLE : View.GONE);
        mindMapPanel.setVisibility(currentTab == 3 ? View.VISIBLE : View.GONE);
    }

    public final void showSummary() {
        // currentTab is set before updatePanels because that method reads the field rather than
        // taking a parameter.
        currentTab = 2;
        updateTabs(2);
        updatePanels();
        mindMapWebView.setVisibility(View.GONE);
        contentText.setVisibility(View.VISIBLE);
        titleText.setText("AI 摘要");
        // A non-empty summary is handed to chatController to place in contentText; otherwise the
        // text depends on whether a request was sent.
        if (summaryText != null && !summaryText.isEmpty()) {
            chatController.renderMarkdown(contentText, summaryText);
        } else if (summaryRequested) {
            contentText.setText("AI 正在整理摘要，请稍候...");
        } else {
            contentText.setText("暂无摘要内容");
        }
    }

    public final void showMindMap() {
        currentTab = 3;
        updateTabs(3);
        updatePanels();
        titleText.setText("思维导图");

        // Without JSON the text view replaces the WebView, and the text depends on whether a
        // request was sent.
        if (mindMapJson == null || mindMapJson.isEmpty()) {
            if (mindMapRequested) {
                contentText.setVisibility(View.VISIBLE);
                mindMapWebView.setVisibility(View.GONE);
                contentText.setText("AI 正在生成思维导图，请稍候...");
            } else {
                contentText.setVisibility(View.VISIBLE);
                mindMapWebView.setVisibility(View.GONE);
                contentText.setText("暂无思维导图数据");
            }
            return;
        }

        if (mindMapJson != null && !mindMapJson.isEmpty()) {
            try {
                InputStream is = getAssets().open("mindmap/render.html");
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String html = new String(buffer, StandardCharsets.UTF_8);
                // 预处理 JSON 中的特殊字符
                String processedJson = mindMapJson
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("</", "<\\/");
                // 替换占位符
                html = html.replace("__MINDMAP_JSON__", processedJson);
                mindMapPending = false;
                // With a null base URL the page loads only from the given string.
                mindMapWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                mindMapWebView.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.GONE);
            } catch (Exception e) {
                f_2.t(e, new StringBuilder("加载思维导图模板失败: "), TAG);
                contentText.setVisibility(View.VISIBLE);
                mindMapWebView.setVisibility(View.GONE);
                contentText.setText("思维导图渲染失败: " + e.getMessage());
            }
        } else {
            contentText.setVisibility(View.VISIBLE);
            mindMapWebView.setVisibility(View.GONE);
            contentText.setText("暂无思维导图数据");
        }
    }

    /**
     * Renders the mind-map WebView off-screen at a fixed 1200 px width and returns null if the
     * view is absent or drawing throws.
     */
    public final Bitmap captureMindMapBitmap() {
        if (mindMapWebView == null) {
            return null;
        }
        try {
            int width = 1200;
            int viewWidth = width;
            int viewHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            // The height spec is UNSPECIFIED, so the WebView reports the height its content wants
            // at 1200 px width.
            mindMapWebView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    viewHeightSpec);

            // The height has a floor of 800 px: a measured 500 gives 800, while 1500 stays 1500.
            int viewHeight = Math.max(mindMapWebView.getMeasuredHeight(), 800);
            // This overwrites the view's own bounds until the next layout pass.
            mindMapWebView.layout(0, 0, viewWidth, viewHeight);

            // ARGB_8888 uses 4 bytes per pixel, so a 1200 x 800 capture needs 3,840,000 bytes.
            Bitmap bitmap = Bitmap.createBitmap(width, viewHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mindMapWebView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("渲染思维导图 Bitmap 失败: "), TAG);
            return null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mindMapWebView != null) {
            // The WebView is destroyed here so its resources are released with the activity.
            mindMapWebView.destroy();
        }
    }

    /** 摘要与思维导图均不在生成中时，切回主线程执行刷新。 */
    public static void postUiRefresh(SimultaneousSummaryActivity activity) {
        if (activity.summaryRequested || activity.mindMapRequested) return;
        // runOnUiThread runs the task at once when already on the main thread and posts it
        // otherwise; code 4 selects the refresh task.
        activity.runOnUiThread(new UiTaskRunnable2(activity, 4));
    }

}
