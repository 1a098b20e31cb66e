/*
 * Shows an AI health-advice screen: a score card, measured metrics or recent trends, and the
 * advice text, with optional speech of that text. onCreate reads cached JSON reports and state
 * from the App singleton and picks one of three views: the loading view, the error text, or the
 * rendered advice. renderAdvice rebuilds reportContainer from the parsed HealthReport. When the
 * advice key starts with "combined:" and trend scores exist, it adds a trend chart and per-metric
 * trend rows; otherwise it adds one card per metric. onResume registers this activity as the App's
 * advice listener and onPause clears it, so only the visible screen receives updates.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.model.HealthMetric;
import com.pelverex.ai.model.HealthReport;
import com.pelverex.ai.model.TrendReport;
import com.pelverex.ai.service.AiAdviceSpeechHelper;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.RoomCallback2;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RoomCallback2 so the App singleton can hold this activity as its advice listener
 * between onResume and onPause.
 */
public class AiDiagnosisActivity extends BaseActivity implements RoomCallback2 {
    public static final int NONE = 0;

    public ImageButton backButton;
    public ImageButton toggleButton;
    public TextView refreshLabel;
    public TextView retryLabel;
    public TextView contentText;
    public ScrollView scrollView;
    public android.widget.LinearLayout loadingView;
    /**
     * When true, renderAdvice hands the raw advice text to adviceSpeaker. The toggle button's icon
     * and alpha mirror this flag through updateToggleIcon.
     */
    public boolean autoSpeak = true;
    /**
     * Holds the text last shown by renderAdvice, including any appended disclaimer. showError
     * resets it to empty.
     */
    public String currentAdviceText = "";

    // 评分卡片和检测指标容器
    public android.widget.LinearLayout reportContainer;
    public android.widget.TextView disclaimerView;
    /**
     * Parsed from the App's cached report JSON in onCreate. It stays null when the cache is empty
     * or parsing throws, which makes renderAdvice hide the report area.
     */
    public HealthReport healthReport;
    /**
     * Parsed the same way as healthReport. It is only read when the advice key marks a combined
     * consultation.
     */
    public TrendReport trendReport;
    public AiAdviceSpeechHelper adviceSpeaker;

    /**
     * When non-null, it renders markdown into contentText. Both renderAdvice and showError fall
     * back to plain setText when it is null.
     */
    public DeviceConnectHandler renderer;

    /**
     * Order matters here: views and click listeners are bound first, then the cached reports are
     * parsed, and only then is a view state chosen, because renderAdvice reads healthReport and
     * trendReport.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_diagnosis);
        com.pelverex.ai.util.AppUtils.applyWindowInsets(this);

        renderer = DeviceConnectHandler.buildClient(this).build();
        adviceSpeaker = new AiAdviceSpeechHelper(this);

        backButton = findViewById(R.id.btn_back);
        toggleButton = findViewById(R.id.btn_toggle);
        refreshLabel = findViewById(R.id.btn_refresh);
        retryLabel = findViewById(R.id.btn_retry);
        contentText = findViewById(R.id.ai_content);
        scrollView = findViewById(R.id.scroll_view);
        loadingView = findViewById(R.id.loading_view);
        android.widget.ProgressBar loadingSpinner = findViewById(R.id.loading_spinner);
        TextView loadingText = findViewById(R.id.loading_text);
        reportContainer = findViewById(R.id.report_container);
        disclaimerView = findViewById(R.id.disclaimer_text);

        // Each button shares one listener class and is told apart by the index 0 to 3.
        backButton.setOnClickListener(new AiDiagnosisClickListener(this, 0));
        toggleButton.setOnClickListener(new AiDiagnosisClickListener(this, 1));
        refreshLabel.setOnClickListener(new AiDiagnosisClickListener(this, 2));
        retryLabel.setOnClickListener(new AiDiagnosisClickListener(this, 3));
        // Sets the toggle's initial look from autoSpeak, which starts true.
        updateToggleIcon();

        // 解析缓存的评分与指标报告
        String cachedReportJson = App.getInstance().getCurrentAiAdviceReportJson();
        // Any parse exception is swallowed and leaves the report null, so malformed cached JSON
        // only hides the score and metric cards instead of failing the screen.
        if (!android.text.TextUtils.isEmpty(cachedReportJson)) {
            try {
                healthReport = new com.google.gson.Gson().fromJson(cachedReportJson, HealthReport.class);
            } catch (Exception ignored) {
                healthReport = null;
            }
        } else {
            healthReport = null;
        }
        // 趋势报告
        String cachedTrendJson = App.getInstance().getCurrentAiAdviceTrendJson();
        // Reset before parsing so that an empty cache or a failed parse both leave trendReport
        // null.
        trendReport = null;
        if (!android.text.TextUtils.isEmpty(cachedTrendJson)) {
            try {
                trendReport = new com.google.gson.Gson().fromJson(cachedTrendJson, TrendReport.class);
            } catch (Exception ignored) {
                trendReport = null;
            }
        }

        // First check pending/done/error state.
        if (App.getInstance().isAiAdviceLoading()) {
            loadingView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else if (!showFailureIfPresent()) {
            String cachedAdvice = App.getInstance().getAiAdviceContent();
            if (cachedAdvice != null && !cachedAdvice.isEmpty()) {
                renderAdvice(cachedAdvice);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根据评分构建“综合评分”圆环面板视图并返回
     */
    public final android.widget.LinearLayout buildScorePanel(HealthReport report) {
        // Uses three tiers: 80 and above, 60 to 79, and below 60. For example, a score of 72 gets
        // the middle label and color. The per-category bars below reuse the same cut-offs.
        int s = report.overallScore;
        String label;
        int ringColor;
        if (s >= 80) {
            label = "状态良好";
            ringColor = 0xFF2E8B57;
        } else if (s >= 60) {
            label = "状态一般";
            ringColor = 0xFFE67E22;
        } else {
            label = "需关注";
            ringColor = 0xFFE74C3C;
        }

        // 卡片容器
        android.widget.LinearLayout card = new android.widget.LinearLayout(this);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        card.setBackgroundResource(R.drawable.shape_12dp_ffffff);
        card.setPadding(dp(16), dp(18), dp(16), dp(16));
        setTopMargin(card, dp(12));

        // 圆环
        com.pelverex.ai.view.ScoreRingView ring = new com.pelverex.ai.view.ScoreRingView(this);
        // Clamps the score to 0..100 for the ring only. The tier checks above use the raw value,
        // so 130 still takes the top tier.
        ring.score = Math.max(0, Math.min(100, s));
        ring.label = label;
        ring.ringColor = ringColor;
        ring.invalidate();
        android.widget.LinearLayout.LayoutParams ringLp = new android.widget.LinearLayout.LayoutParams(
                dp(170), dp(170));
        ring.setLayoutParams(ringLp);
        card.addView(ring);

        // 各项分类评分条形图（柔和中性色轨道 + 按档位着色的填充）
        android.widget.LinearLayout catBox = new android.widget.LinearLayout(this);
        catBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams catBoxLp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        catBoxLp.topMargin = dp(6);
        catBox.setLayoutParams(catBoxLp);
        // Builds one row per category: a fixed 72dp name, a weighted track that takes the
        // remaining width, and a 36dp number colored by the category's tier.
        for (HealthReport.CategoryScore cat : report.categories) {
            int cs = cat.score;
            int c = (cs >= 80) ? 0xFF2E8B57 : (cs >= 60) ? 0xFFE67E22 : 0xFFE74C3C;

            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            android.widget.LinearLayout.LayoutParams rowLp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(6);
            row.setLayoutParams(rowLp);

            TextView name = new TextView(this);
            name.setText(cat.name);
            name.setTextColor(0xFF41506B);
            name.setTextSize(13);
            android.widget.LinearLayout.LayoutParams nameLp = new android.widget.LinearLayout.LayoutParams(
                    dp(72),
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            name.setLayoutParams(nameLp);
            row.addView(name);

            // 轨道（柔和中性灰）
            android.widget.LinearLayout barTrack = new android.widget.LinearLayout(this);
            barTrack.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            barTrack.setWeightSum(1.0f);
            android.graphics.drawable.GradientDrawable trackBg = new android.graphics.drawable.GradientDrawable();
            trackBg.setCornerRadius(dp(4));
            trackBg.setColor(0xFFEDF1F7);    // 浅灰蓝轨道
            barTrack.setBackground(trackBg);
            android.widget.LinearLayout.LayoutParams barLp = new android.widget.LinearLayout.LayoutParams(
                    0, dp(8), 1.0f);
            barLp.setMargins(dp(8), 0, dp(8), 0);
            barTrack.setLayoutParams(barLp);

            // 填充（按评分着色）
            android.view.View fill = new android.view.View(this);
            android.graphics.drawable.GradientDrawable fillBg = new android.graphics.drawable.GradientDrawable();
            fillBg.setCornerRadius(dp(4));
            fillBg.setColor(c);
            fill.setBackground(fillBg);
            // The fill's layout weight is score/100, floored at 0.04 so a score of 0 or below
            // still gets a non-zero weight. For example, 50 gives 0.5 and 2 gives 0.04.
            float frac = Math.max(0.04f, cs / 100f);
            android.widget.LinearLayout.LayoutParams fillLp = new android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, frac);
            fill.setLayoutParams(fillLp);
            barTrack.addView(fill);
            row.addView(barTrack);

            TextView num = new TextView(this);
            num.setText(String.valueOf(cs));
            num.setTextColor(c);
            num.setTextSize(14);
            num.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            android.widget.LinearLayout.LayoutParams numLp = new android.widget.LinearLayout.LayoutParams(
                    dp(36),
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            num.setLayoutParams(numLp);
            row.addView(num);

            catBox.addView(row);
        }
        card.addView(catBox);

        TextView hint = new TextView(this);
        hint.setText("评分由本地算法依据各指标相对参考范围的偏离程度加权计算，结果稳定可解释。");
        hint.setTextColor(0xFF9AA7BA);
        hint.setTextSize(11);
        hint.setLineSpacing(0, 1.2f);
        hint.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams hintLp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(8);
        hint.setLayoutParams(hintLp);
        card.addView(hint);

        return card;
    }

    /** 构建区块标题 */
    public final TextView buildSectionTitle(String title) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(0xFF2B3A55);
        tv.setTextSize(15);
        tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        lp.leftMargin = dp(2);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Converts dp to pixels by rounding dp times screen density. For example, at density 2.75,
     * dp(16) = round(44.0) = 44.
     */
    public final int dp(int dpVal) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dpVal * density);
    }

    /**
     * Switches to the content view, then rebuilds reportContainer from scratch so repeated calls
     * don't stack cards. It then shows the advice text, with a disclaimer added for non-combined
     * keys, and optionally speaks the raw text. Callers are onCreate and, presumably, the advice
     * listener path.
     */
    public final void renderAdvice(String text) {
        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        contentText.setVisibility(View.VISIBLE);

        // 渲染评分卡片 + 检测指标
        if (healthReport != null && !healthReport.metrics.isEmpty()) {
            HealthReport report = healthReport;
            reportContainer.removeAllViews();
            
            // 检查是否为综合问诊
            String adviceKey = App.getInstance().getCurrentAiAdviceKey();
            // The advice key is re-read from the App at render time, so the layout follows the
            // current key rather than a value captured in onCreate.
            boolean isCombined = adviceKey != null 
                    && adviceKey.startsWith("combined:");
            // The trend layout needs a combined key plus a non-empty score list. A combined key
            // without trend scores falls through to the ordinary metric-card layout.
            if (isCombined && trendReport != null && trendReport.scores != null && !trendReport.scores.isEmpty()) {
                // 综合问诊：分析区紧接顶部文字下方，后续在其下方展示近期趋势
                android.widget.TextView combinedHint = new android.widget.TextView(this);
                combinedHint.setText("综合AI问诊 · 基于各项指标最近趋势数据");
                combinedHint.setTextColor(0xFF1565C0);
                combinedHint.setTextSize(12);
                combinedHint.setPadding(dp(10), dp(6), dp(10), dp(6));
                android.graphics.drawable.GradientDrawable hintBg = new android.graphics.drawable.GradientDrawable();
                hintBg.setCornerRadius(dp(8));
                hintBg.setColor(0x151565C0);
                combinedHint.setBackground(hintBg);
                android.widget.LinearLayout.LayoutParams hintLp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                hintLp.topMargin = dp(10);
                combinedHint.setLayoutParams(hintLp);
                reportContainer.addView(combinedHint);
                // 评分卡（综合AI询问时展示）
                reportContainer.addView(buildScorePanel(report));

                // 标题：最近趋势
                reportContainer.addView(buildSectionTitle("最近趋势"));

                // 趋势区块
                android.widget.LinearLayout trendBox = new android.widget.LinearLayout(this);
                trendBox.setOrientation(android.widget.LinearLayout.VERTICAL);
                trendBox.setBackgroundResource(R.drawable.shape_12dp_ffffff);
                trendBox.setPadding(dp(14), dp(14), dp(14), dp(14));
                setTopMargin(trendBox, dp(10));

                TextView trendHint = new TextView(this);
                // The count shown is the number of trend scores. For example, five scores give a
                // label reading five detections.
                trendHint.setText("最近 " + trendReport.scores.size() + " 次检测");
                trendHint.setTextColor(0xFF9AA7BA);
                trendHint.setTextSize(12);
                trendBox.addView(trendHint);

                com.pelverex.ai.view.TrendChartView chart = new com.pelverex.ai.view.TrendChartView(this);
                List<Integer> scores = trendReport.scores;
                List<String> dates = trendReport.dates;
                // Guards against a null list field by giving the chart empty lists, though scores
                // is already known to be non-empty here.
                chart.scores = scores == null ? new ArrayList<>() : scores;
                chart.dates = dates == null ? new ArrayList<>() : dates;
                chart.invalidate();
                android.widget.LinearLayout.LayoutParams chartLp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(108));
                chartLp.topMargin = dp(8);
                chart.setLayoutParams(chartLp);
                trendBox.addView(chart);

                // Each row shows the metric name in a narrow 38dp column, then its values joined
                // by arrows in a weighted middle column, then a direction tag.
                for (TrendReport.TrendMetric tm : trendReport.metrics) {
                    // 指标行：名称 + 数值链 + 趋势标签
                    android.widget.LinearLayout row = new android.widget.LinearLayout(this);
                    row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    android.widget.LinearLayout.LayoutParams rowLp = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLp.topMargin = dp(11);
                    row.setLayoutParams(rowLp);

                    TextView nameTv = new TextView(this);
                    nameTv.setText(tm.name);
                    nameTv.setTextColor(0xFF41506B);
                    nameTv.setTextSize(13);
                    android.widget.LinearLayout.LayoutParams nameLp = new android.widget.LinearLayout.LayoutParams(
                            dp(38), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    nameTv.setLayoutParams(nameLp);
                    row.addView(nameTv);

                    TextView dateTv = new TextView(this);
                    // For example, vals ["120/80", "130/85"] with unit "mmHg" produce "120/80  →
                    // 130/85 mmHg". With null vals only the unit, if any, is shown.
                    StringBuilder dv = new StringBuilder();
                    java.util.List<String> vals = tm.vals;
                    if (vals != null) {
                        for (int i = 0; i < vals.size(); i++) {
                            if (i > 0) dv.append("  →  ");
                            dv.append(vals.get(i));
                        }
                    }
                    if (tm.unit != null && !tm.unit.isEmpty()) {
                        dv.append(" ").append(tm.unit);
                    }
                    dateTv.setText(dv.toString());
                    dateTv.setTextColor(0xFF2B3A55);
                    dateTv.setTextSize(13);
                    android.widget.LinearLayout.LayoutParams dateLp = new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    dateTv.setLayoutParams(dateLp);
                    row.addView(dateTv);

                    // 趋势标签：按"首尾值"判断方向（无论曲线怎么波动，只看最近一次 vs 最早一次）
                    String name = tm.name;
                    String tag;
                    String arrow;
                    String arrowColor;
                    java.util.List<String> vs = tm.vals;
                    // Only the first and last values count. Using the example above,
                    // parseFirstNumber gives 120 and 130, so the trend is rising; for the
                    // blood-pressure name this picks the attention tag instead of the high tag.
                    // Fewer than two values, or an unparsable end value, yield the stable tag.
                    if (vs != null && vs.size() >= 2) {
                        double first = parseFirstNumber(vs.get(0));
                        double last = parseFirstNumber(vs.get(vs.size() - 1));
                        if (Double.isNaN(first) || Double.isNaN(last)) {
                            tag = "稳定"; arrow = "—"; arrowColor = "#888888";
                        } else if (last > first) {
                            // 血压升高提示需关注，其余指标升高提示偏高
                            if ("血压".equals(name)) {
                                tag = "需关注"; arrow = "▲"; arrowColor = "#E67E22";
                            } else {
                                tag = "偏高"; arrow = "▲"; arrowColor = "#E67E22";
                            }
                        } else if (last < first) {
                            tag = "转好"; arrow = "▼"; arrowColor = "#2E8B57";
                        } else {
                            tag = "稳定"; arrow = "—"; arrowColor = "#888888";
                        }
                    } else {
                        tag = "稳定"; arrow = "—"; arrowColor = "#888888";
                    }
                    // Only the rising tags count as anomalies and get the orange color for the tag
                    // text and background. The stable and improving tags use the green value for
                    // the tag text, even though the stable arrow itself is gray.
                    boolean isAnomaly = "偏高".equals(tag) || "需关注".equals(tag);
                    int arrowC = isAnomaly ? 0xFFE67E22 : 0xFF2E8B57;
                    TextView tagTv = new TextView(this);
                    tagTv.setTextSize(11);
                    tagTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                    tagTv.setPadding(dp(7), dp(2), dp(7), dp(2));
                    android.graphics.drawable.GradientDrawable tagBg = new android.graphics.drawable.GradientDrawable();
                    tagBg.setCornerRadius(dp(6));
                    // Keeps the RGB of arrowC and replaces its alpha with 0x1F, which gives a
                    // faint tinted badge behind the text.
                    tagBg.setColor((arrowC & 0xFFFFFF) | 0x1F000000);
                    tagTv.setBackground(tagBg);
                    String content = arrow + " " + tag;
                    SpannableString ss = new SpannableString(content);
                    // The arrow span covers [0, arrow.length). The tag span starts at arrow.length
                    // + 1, skipping the separating space, and runs to the end. The two spans can
                    // therefore differ, for example a gray arrow with green text.
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(arrowColor)), 0, arrow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(arrowC), arrow.length() + 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tagTv.setText(ss);
                    android.widget.LinearLayout.LayoutParams tagLp = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    tagLp.leftMargin = dp(6);
                    tagTv.setLayoutParams(tagLp);
                    row.addView(tagTv);

                    trendBox.addView(row);
                }
                reportContainer.addView(trendBox);
            } else {
                // 普通测量报告：显示指标标题 + 原有指标列表
                reportContainer.addView(buildScorePanel(report));
                reportContainer.addView(buildSectionTitle("检测指标"));
            for (HealthMetric m : report.metrics) {
                // A metric counts as normal only if its status contains the normal marker. A null
                // status or any other text gets the orange accent.
                boolean isNormal = m.status != null && m.status.contains("正常");
                int accent = isNormal ? 0xFF2E8B57 : 0xFFE67E22;
                android.widget.LinearLayout card = new android.widget.LinearLayout(this);
                card.setOrientation(android.widget.LinearLayout.VERTICAL);
                card.setBackgroundResource(R.drawable.shape_12dp_ffffff);
                card.setPadding(dp(14), dp(12), dp(14), dp(12));
                setTopMargin(card, dp(10));

                // 标题行：名称 + 状态 + 右侧数值
                android.widget.LinearLayout header = new android.widget.LinearLayout(this);
                header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                header.setGravity(android.view.Gravity.CENTER_VERTICAL);
                android.widget.LinearLayout.LayoutParams headerLp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                header.setLayoutParams(headerLp);

                TextView nameTv = new TextView(this);
                nameTv.setText(m.name);
                nameTv.setTextColor(0xFF2B3A55);
                nameTv.setTextSize(15);
                nameTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                header.addView(nameTv);

                // The status badge is skipped for a null or empty status, but such metrics are
                // still colored as not normal.
                if (!android.text.TextUtils.isEmpty(m.status)) {
                    String statusText = m.status;
                    TextView statusTv = new TextView(this);
                    statusTv.setText(statusText);
                    statusTv.setTextSize(11);
                    statusTv.setTextColor(accent);
                    statusTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                    statusTv.setPadding(dp(7), dp(2), dp(7), dp(2));
                    android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
                    badgeBg.setCornerRadius(dp(6));
                    // Same tinting as the trend tags, with alpha 0x1A.
                    badgeBg.setColor((accent & 0x00FFFFFF) | 0x1A000000);
                    statusTv.setBackground(badgeBg);
                    android.widget.LinearLayout.LayoutParams bLp = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    bLp.leftMargin = dp(8);
                    statusTv.setLayoutParams(bLp);
                    header.addView(statusTv);
                }

                TextView valTv = new TextView(this);
                valTv.setText(m.valueText);
                valTv.setTextColor(accent);
                valTv.setTextSize(20);
                valTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                android.widget.LinearLayout.LayoutParams valLp = new android.widget.LinearLayout.LayoutParams(
                        0,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                valTv.setLayoutParams(valLp);
                valTv.setGravity(android.view.Gravity.END);
                header.addView(valTv);
                card.addView(header);

                // 范围滑动条（定性指标 discrete 不展示）
                if (!m.discrete && m.hi > m.lo) {
                    com.pelverex.ai.view.RangeSliderView slider = new com.pelverex.ai.view.RangeSliderView(this);
                    slider.rangeMin = m.lo;
                    slider.rangeMax = Math.max(m.hi, m.lo + 1e-06);
                    slider.selectedMin = m.idealLo;
                    slider.selectedMax = Math.max(m.idealHi, m.idealLo + 1e-06);
                    slider.markerValue = m.value;
                    slider.markerColor = accent;
                    slider.invalidate();
                    android.widget.LinearLayout.LayoutParams sLp = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(18));
                    sLp.topMargin = dp(8);
                    slider.setLayoutParams(sLp);
                    card.addView(slider);
                }

                TextView refTv = new TextView(this);
                refTv.setText("参考范围：" + m.ref);
                refTv.setTextColor(0xFF9AA7BA);
                refTv.setTextSize(12);
                android.widget.LinearLayout.LayoutParams refLp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                refLp.topMargin = dp(4);
                refTv.setLayoutParams(refLp);
                card.addView(refTv);

                reportContainer.addView(card);
            }
            }
            // Made visible after filling, because an earlier render or showError may have hidden
            // it.
            reportContainer.setVisibility(View.VISIBLE);
            disclaimerView.setVisibility(View.VISIBLE);
        } else {
            // Null checks cover the case where the layout lacks these ids, since findViewById
            // returns null then.
            if (reportContainer != null) reportContainer.setVisibility(View.GONE);
            if (disclaimerView != null) disclaimerView.setVisibility(View.GONE);
        }

        // 非综合问诊时，在末尾追加“仅供参考”免责声明
        String cachedKey2 = App.getInstance().getCurrentAiAdviceKey();
        String advForShow = (cachedKey2 != null && cachedKey2.startsWith("combined:"))
                ? text
                : text + "\n\n---\n*以上内容为AI生成，仅供参考，不构成医疗建议。*";
        currentAdviceText = advForShow;
        // The isEmpty check maps null to "". Note that text + "..." can never be null, but for
        // combined keys text itself can be.
        String displayText = android.text.TextUtils.isEmpty(advForShow) ? "" : advForShow;
        if (renderer == null) {
            contentText.setText(displayText);
        } else {
            renderer.renderMarkdown(contentText, displayText);
        }
        
        // 检查是否需要自动语音合成
        if (autoSpeak && adviceSpeaker != null) {
            adviceSpeaker.submitText(text);
        }
    }

    /**
     * Replaces the content with the failure message, hides the report cards and disclaimer, and
     * stops any speech in progress, so stale advice is neither shown nor heard.
     */
    public final void showError(String message) {
        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        contentText.setVisibility(View.VISIBLE);
        // Cleared so nothing else reads the previous advice as the current one after a failure.
        currentAdviceText = "";
        String msg = android.text.TextUtils.isEmpty(message) ? "" : message;
        if (renderer == null) {
            contentText.setText(msg);
        } else {
            renderer.renderMarkdown(contentText, msg);
        }
        // 失败时隐藏报告卡片与免责声明
        if (reportContainer != null)
            reportContainer.setVisibility(View.GONE);
        if (disclaimerView != null)
            disclaimerView.setVisibility(View.GONE);
        if (adviceSpeaker != null) {
            adviceSpeaker.stopSpeaking();
        }
    }

    /**
     * Shows the sound-on icon at full opacity when autoSpeak is true, and the sound-off icon at
     * 0.55 alpha otherwise.
     */
    public final void updateToggleIcon() {
        if (toggleButton == null)
            return;
        toggleButton.setImageResource(autoSpeak
                ? R.drawable.ic_sound_on
                : R.drawable.ic_sound_off);
        toggleButton.setAlpha(autoSpeak ? 1.0f : 0.55f);
    }

    /**
     * Releases the speech helper and nulls it. Later null checks in renderAdvice and showError
     * then skip speech after destruction.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (adviceSpeaker != null) {
            adviceSpeaker.release();
            adviceSpeaker = null;
        }
    }

    /**
     * Unregisters from the App first, so advice events that arrive while the screen is paused
     * don't reach this activity. Speech is stopped as well.
     */
    @Override
    public final void onPause() {
        super.onPause();
        App.getInstance().clearAiAdviceListener();
        if (adviceSpeaker != null) {
            adviceSpeaker.stopSpeaking();
        }
    }

    /**
     * Re-registers as the listener and re-checks for a failure recorded while paused. With no
     * failure, a loading view gives way to advice that finished meanwhile.
     */
    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setAiAdviceListener(this);
        // Advice that arrived while no listener was set (before this resume, or while paused) is
        // shown now, as onCreate shows advice that is already there.
        if (!showFailureIfPresent() && !App.getInstance().isAiAdviceLoading()
                && loadingView.getVisibility() == View.VISIBLE) {
            String cachedAdvice = App.getInstance().getAiAdviceContent();
            if (cachedAdvice != null && !cachedAdvice.isEmpty()) {
                renderAdvice(cachedAdvice);
            }
        }
    }

    /**
     * Returns true only when loading has finished and the App holds a non-empty failure message;
     * in that case the error view has been shown. onCreate uses a false result to continue on to
     * cached advice.
     */
    public final boolean showFailureIfPresent() {
        if (App.getInstance().isAiAdviceLoading()) {
            return false;
        }
        String err = App.getInstance().getAiAdviceFailureMessage();
        if (err != null && !err.isEmpty()) {
            showError(err);
            return true;
        }
        return false;
    }

    /**
     * Views created in code have no layout params yet, so they take the else branch and get
     * MATCH_PARENT width and WRAP_CONTENT height with the given top margin. The parent's addView
     * later keeps these params.
     */
    public static void setTopMargin(android.widget.LinearLayout view, int px) {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
            ((android.view.ViewGroup.MarginLayoutParams) lp).topMargin = px;
        } else {
            android.widget.LinearLayout.LayoutParams llp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = px;
            view.setLayoutParams(llp);
        }
    }

    /**
     * 提取字符串中的第一个数字（允许负号/小数），用于从如 "108/70" 取收缩压、"56–68" 取首值。
     * 无数字返回 NaN。
     */
    public static double parseFirstNumber(String s) {
        // The pattern takes an optional minus sign, digits, and an optional dot followed by at
        // least one digit. For example, "108/70" gives 108, "-3.5kg" gives -3.5, and "7." gives 7.
        // The pattern is compiled on every call.
        if (s == null) return Double.NaN;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("-?\\d+(\\.\\d+)?").matcher(s);
        // The catch should not trigger for strings this pattern matches; it just keeps the result
        // NaN instead of throwing.
        if (m.find()) {
            try {
                return Double.parseDouble(m.group());
            } catch (NumberFormatException ignored) {
            }
        }
        return Double.NaN;
    }

}
