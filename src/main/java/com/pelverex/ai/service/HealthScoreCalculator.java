/*
 * Turns health test results, given as maps from item name to result text, into scored metrics and
 * one combined report. Record JSON is parsed and its keys have their prefixes stripped.
 * extractMetrics then treats each entry as a urine item or as a blood or vital-sign item, gives it
 * acceptable and ideal ranges, reads its value and scores it from 0 to 100. Reference-range
 * entries in the same map can override the ranges. buildReport averages the scores in each
 * category and combines those averages into a weighted overall score. All methods are static and
 * keep no state apart from the shared Gson instance and the precompiled patterns.
 */
package com.pelverex.ai.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.HealthMetric;
import com.pelverex.ai.model.HealthReport;
import com.pelverex.ai.model.HealthTestRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 健康评分计算器 - 从体检数据提取指标并计算评分
 */
public abstract class HealthScoreCalculator {

    /**
     * A single Gson instance, shared by all calls, parses record result JSON into string maps and
     * serializes reports.
     */
    private static final Gson GSON = new Gson();

    // ===== 数值解析正则 =====
    public static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Matches a low-to-high pair separated by '-', '~' or a full-width '～'; for example '3.9 -
     * 6.1' gives groups 3.9 and 6.1.
     */
    public static final Pattern RANGE_PATTERN = Pattern.compile("(\\d+\\.?\\d*)\\s*[-~～]\\s*(\\d+\\.?\\d*)");
    /**
     * Matches an upper-only bound such as '< 0.5', which extractMetrics reads as the range 0 to
     * 0.5.
     */
    public static final Pattern LESS_THAN_PATTERN = Pattern.compile("<\\s*(\\d+\\.?\\d*)");
    /**
     * Captures the single digit before a '+' in a urine result, so '2+' yields 2.
     */
    public static final Pattern PLUS_PATTERN = Pattern.compile("(\\d)\\s*\\+");

    /**
     * 从指定的体检记录列表生成健康报告
     */
    public static HealthReport buildReportFromRecords(ArrayList<HealthTestRecord> records) {
        // An empty list yields null rather than an empty report. A list whose records all lack
        // usable results also yields null, because buildReport receives no metrics.
        if (records.isEmpty()) return null;

        ArrayList<HealthMetric> allMetrics = new ArrayList<>();

        for (HealthTestRecord record : records) {
            String json = record.getResultsJson();
            HashMap<String, String> resultsMap = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    // Results are read as a flat string-to-string map. Malformed JSON is caught
                    // and handled like an absent map, so that record is skipped below.
                    Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                    resultsMap = GSON.fromJson(json, type);
                } catch (Exception e) {
                    resultsMap = null;
                }
            }

            if (resultsMap == null || resultsMap.isEmpty()) continue;

            // 去除前缀后解析指标（如 "[总结] 血压" → "血压"）
            LinkedHashMap<String, String> stripped = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : resultsMap.entrySet()) {
                String k = e.getKey();
                // Only the text after the first '] ' is kept, and a key that starts with '] '
                // stays unchanged. If two keys strip to the same name, the later one in iteration
                // order replaces the earlier.
                int idx = k.indexOf("] ");
                if (idx > 0) k = k.substring(idx + 2);
                stripped.put(k, e.getValue());
            }

            // Metrics from all records go into one list, so each category in the report averages
            // across every record.
            allMetrics.addAll(extractMetrics(record.getTestType(), record.getRemark(), stripped));
        }

        return buildReport(allMetrics);
    }

    /**
     * 从结构化数据构建报告
     */
    public static HealthReport buildReportFromMap(String testType, String remark,
                                                    HashMap<String, String> data) {
        // Null or empty data gives null; otherwise the map is scored directly, without the prefix
        // stripping that record JSON gets.
        if (data == null || data.isEmpty()) return null;
        return buildReport(extractMetrics(testType, remark, data));
    }

    /**
     * 从指标列表构建报告（计算各维度评分和总评分）
     */
    public static HealthReport buildReport(ArrayList<HealthMetric> metrics) {
        // An empty list returns null.
        if (metrics.isEmpty()) return null;

        // 按分类聚合
        LinkedHashMap<String, IntPair> categoryAgg = new LinkedHashMap<>();
        for (HealthMetric m : metrics) {
            IntPair cp = categoryAgg.get(m.category);
            if (cp == null) {
                cp = new IntPair();
                categoryAgg.put(m.category, cp);
            }
            cp.first += m.score;
            cp.second++;
        }

        HealthReport report = new HealthReport();
        report.metrics = metrics;

        double weightedSum = 0;
        int weightTotal = 0;
        for (Map.Entry<String, IntPair> entry : categoryAgg.entrySet()) {
            // A category score is the rounded mean of its metric scores; for example, scores 90
            // and 95 give 185 / 2 = 92.5, which rounds to 93.
            int catScore = (int) Math.round((double) entry.getValue().first / entry.getValue().second);
            HealthReport.CategoryScore categoryScore = new HealthReport.CategoryScore(0);
            categoryScore.name = entry.getKey();
            categoryScore.score = catScore;
            report.categories.add(categoryScore);

            int weight;
            // Glucose, blood pressure and lipids weigh 30; every other category weighs 20.
            switch (entry.getKey()) {
                case "血糖": weight = 30; break;
                case "血压": weight = 30; break;
                case "血脂": weight = 30; break;
                case "血酮/尿酸": weight = 20; break;
                case "尿液": weight = 20; break;
                default: weight = 20; break;
            }
            weightedSum += (double) catScore * weight;
            weightTotal += weight;
        }

        // The overall score is the weighted mean of the category scores, clamped to 1..100. For
        // example, 血糖 at 90 (weight 30) and 尿液 at 60 (weight 20) give (2700 + 1200) / 50 = 78.
        report.overallScore = weightTotal > 0
                ? Math.max(1, Math.min(100, (int) Math.round(weightedSum / weightTotal))) : 0;

        return report;
    }

    // ===== 指标提取 =====

    public static ArrayList<HealthMetric> extractMetrics(String testType, String remark,
                                                          HashMap<String, String> results) {
        // Builds one scored metric for each recognized entry. Entries that match no known item, or
        // whose value can't be turned into a number, add nothing, so the list can be shorter than
        // the map or empty.
        ArrayList<HealthMetric> metrics = new ArrayList<>();
        // Only the exact testType 'urine' selects the urine branch; any other value, including
        // null, treats the keys as blood and vital-sign items.
        boolean isUrine = "urine".equals(testType);

        for (Map.Entry<String, String> entry : results.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (TextUtils.isEmpty(value)) continue;

            // Reference-range entries are not metrics themselves; the code looks them up later for
            // each metric. Temperature entries are never scored.
            if (key.contains("参考范围") || key.contains("温度") || key.contains("体温")) continue;

            HealthMetric metric = null;

            if (isUrine) {
                // 尿常规指标名括号内为项目缩写（如 "亚硝酸盐 (nit)"）
                String itemCode = null;
                // The abbreviation must sit inside ASCII parentheses; a urine key without them
                // produces no metric.
                int start = key.indexOf('('), end = key.indexOf(')');
                if (start >= 0 && end > start) itemCode = key.substring(start + 1, end).trim().toUpperCase();

                if (itemCode != null) {
                    metric = new HealthMetric();
                    metric.category = "尿液";
                    metric.name = key.trim();
                    metric.valueText = value.trim();

                    // 按项目缩写设定参考范围，其余项目按阴性/阳性判定
                    switch (itemCode) {
                        case "PH":
                            metric.lo = 5.0; metric.hi = 7.0;
                            metric.idealLo = 5.5; metric.idealHi = 6.5;
                            metric.unit = ""; metric.ref = "5.0 ~ 7.0"; break;
                        case "SG":
                            metric.lo = 1.010; metric.hi = 1.025;
                            metric.idealLo = 1.012; metric.idealHi = 1.022;
                            metric.unit = ""; metric.ref = "1.010 ~ 1.025"; break;
                        case "CR":
                            metric.lo = 4.4; metric.hi = 17.7;
                            metric.idealLo = 6.0; metric.idealHi = 14.0;
                            metric.unit = "mmol/L"; metric.ref = "4.4 ~ 17.7 mmol/L"; break;
                        case "MA":
                            metric.lo = 0; metric.hi = 30;
                            metric.idealLo = 0; metric.idealHi = 20;
                            metric.unit = "mg/L"; metric.ref = "≤ 30 mg/L"; break;
                        case "KET":
                            metric.lo = 0; metric.hi = 0.5;
                            metric.idealLo = 0; metric.idealHi = 0.3;
                            metric.unit = "mmol/L"; metric.ref = "≤ 0.5 mmol/L"; break;
                        case "CA":
                            metric.lo = 2.5; metric.hi = 7.5;
                            metric.idealLo = 3.0; metric.idealHi = 6.0;
                            metric.unit = "mmol/L"; metric.ref = "2.5 ~ 7.5 mmol/L"; break;
                        default:
                            metric.discrete = true; metric.unit = ""; metric.ref = "阴性";
                    }
                    // A status word found in the value text is taken as it is; the discrete branch
                    // below can replace it.
                    if (value.contains("正常")) { metric.status = "正常"; }
                    else if (value.contains("偏高")) { metric.status = "偏高"; }
                    else if (value.contains("偏低")) { metric.status = "偏低"; }

                    if (metric.discrete) {
                        // Negative scores 100 and weak positive scores 65. Positive scores 40, or,
                        // with an 'n+' grade, 45 - (n-1)*10 with a floor of 15, so '2+' gives 35
                        // and '4+' gives 15. Unrecognized text scores 100.
                        if (value.contains("阴性")) { metric.score = 100; metric.status = "正常"; }
                        else if (value.contains("弱阳")) { metric.score = 65; metric.status = "弱阳"; }
                        else if (value.contains("阳性")) {
                            Matcher plusM = PLUS_PATTERN.matcher(value);
                            metric.score = plusM.find() ? Math.max(15, 45 - (Integer.parseInt(plusM.group(1)) - 1) * 10) : 40;
                            metric.status = "阳性";
                        } else { metric.score = 100; }
                    } else {
                        // Numeric urine items are scored later, from the first number in the value
                        // text.
                        Double num = parseFirstNumber(value);
                        if (num != null) metric.value = num;
                        else metric = null;
                    }
                }
            } else {
                // 化验指标匹配
                String metricKey = null;
                // The order of these tests matters: the ratio test runs before 总胆固醇 and 高密度脂蛋白
                // because a ratio key contains both names.
                if (key.contains("血糖")) metricKey = "glucose";
                else if (key.contains("TC/HDL") || key.contains("总胆固醇/高密度脂蛋白") || key.contains("比值")) metricKey = "tc_hdl";
                else if (key.contains("总胆固醇")) metricKey = "tc";
                else if (key.contains("甘油三酯")) metricKey = "tg";
                else if (key.contains("高密度脂蛋白")) metricKey = "hdl";
                else if (key.contains("低密度脂蛋白")) metricKey = "ldl";
                else if (key.contains("收缩压")) metricKey = "systolic";
                else if (key.contains("舒张压")) metricKey = "diastolic";
                else if (key.contains("脉搏") || key.contains("心率")) metricKey = "pulse";
                else if (key.contains("血酮")) metricKey = "ketone";
                else if (key.contains("尿酸")) metricKey = "uric";

                if (metricKey != null) {
                    metric = new HealthMetric();
                    // 分类
                    switch (metricKey) {
                        case "glucose": metric.category = "血糖"; break;
                        case "systolic": case "diastolic": case "pulse": metric.category = "血压"; break;
                        case "tc": case "tg": case "hdl": case "ldl": case "tc_hdl": metric.category = "血脂"; break;
                        case "ketone": case "uric": metric.category = "血酮/尿酸"; break;
                        default: metric.category = "血糖"; break;
                    }

                    metric.name = key.trim();
                    metric.valueText = value.trim();

                    // 提取数值和单位
                    Double num = parseFirstNumber(value);
                    if (num != null) {
                        Matcher numM = NUMBER_PATTERN.matcher(value);
                        metric.unit = numM.find()
                                ? value.substring(numM.end()).replace("(", "").trim()
                                : "";
                    } else {
                        metric.unit = "";
                    }

                    // 注入参考范围和 ideal range
                    if (metricKey.equals("glucose")) {
                        // A remark that mentions 空腹 selects the tighter fasting upper bounds, 6.1
                        // acceptable and 5.5 ideal, in place of 7.7 and 7.0.
                        boolean isFasting = remark != null && remark.contains("空腹");
                        metric.lo = 3.9;
                        metric.hi = isFasting ? 6.1 : 7.7;
                        metric.idealLo = 4.4;
                        metric.idealHi = isFasting ? 5.5 : 7.0;
                    } else if (metricKey.equals("systolic")) {
                        metric.lo = 90; metric.hi = 140;
                        metric.idealLo = 100; metric.idealHi = 130;
                    } else if (metricKey.equals("diastolic")) {
                        metric.lo = 60; metric.hi = 90;
                        metric.idealLo = 65; metric.idealHi = 82;
                    } else if (metricKey.equals("pulse")) {
                        metric.lo = 60; metric.hi = 100;
                        metric.idealLo = 65; metric.idealHi = 85;
                    } else if (metricKey.equals("ketone")) {
                        metric.lo = 0; metric.hi = 0.5;
                        metric.idealLo = 0; metric.idealHi = 0.3;
                    } else if (metricKey.equals("uric")) {
                        metric.lo = 150; metric.hi = 420;
                        metric.idealLo = 180; metric.idealHi = 360;
                    } else if (metricKey.equals("tc")) {
                        metric.lo = 2.8; metric.hi = 5.2;
                        metric.idealLo = 3.0; metric.idealHi = 5.0;
                    } else if (metricKey.equals("tg")) {
                        metric.lo = 0; metric.hi = 1.7;
                        metric.idealLo = 0; metric.idealHi = 1.5;
                    } else if (metricKey.equals("hdl")) {
                        metric.lo = 1.0; metric.hi = 3.0;
                        metric.idealLo = 1.2; metric.idealHi = 3.0;
                    } else if (metricKey.equals("ldl")) {
                        metric.lo = 0; metric.hi = 3.4;
                        metric.idealLo = 0; metric.idealHi = 2.6;
                    } else if (metricKey.equals("tc_hdl")) {
                        metric.lo = 0; metric.hi = 4.5;
                        metric.idealLo = 0; metric.idealHi = 3.5;
                    }

                    // 脂质单位修正
                    if (isLipidType(metricKey)) {
                        // Lipids always show mmol/L and the ratio has no unit, whatever unit was
                        // parsed from the value.
                        metric.unit = metricKey.equals("tc_hdl") ? "" : "mmol/L";
                    }

                    // 自动生成 ref range 字符串
                    metric.ref = formatRange(metric.lo, metric.hi, metric.unit);

                    // 用 results 中的参考范围覆盖（脂质项除外）
                    String refRange = null;
                    // The first matching reference entry in the map's iteration order wins, and a
                    // key that is just 参考范围 matches every metric.
                    for (Map.Entry<String, String> re : results.entrySet()) {
                        String rk = re.getKey();
                        if (rk.contains("参考范围")) {
                            String rcore = rk.replace("参考范围", "");
                            // 不带指标名的参考范围适用于任意指标
                            if (rcore.isEmpty()) { refRange = re.getValue(); break; }
                            if (metricKey.equals("glucose") && rk.contains("血糖")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("systolic") && rcore.contains("收缩压")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("diastolic") && rcore.contains("舒张压")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("pulse") && (rcore.contains("脉搏") || rcore.contains("心率"))) { refRange = re.getValue(); break; }
                            if (metricKey.equals("ketone") && rcore.contains("血酮")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("uric") && rcore.contains("尿酸")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("tc_hdl") && (rcore.contains("TC/HDL") || rcore.contains("总胆固醇/高密度脂蛋白") || rcore.contains("比值"))) { refRange = re.getValue(); break; }
                            // These exclusions stop the reference range for the ratio or for HDL
                            // from being taken as the one for total cholesterol.
                            if (metricKey.equals("tc") && rcore.contains("总胆固醇") && !rcore.contains("高密度") && !rcore.contains("比值")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("tg") && rcore.contains("甘油三酯")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("hdl") && rcore.contains("高密度脂蛋白") && !rcore.contains("比值")) { refRange = re.getValue(); break; }
                            if (metricKey.equals("ldl") && rcore.contains("低密度脂蛋白")) { refRange = re.getValue(); break; }
                        }
                    }
                    if (refRange != null) {
                        // 脂质项保持内置 ref
                        if (!isLipidType(metricKey)) {
                            // 提取 ref range 边界（仅用于评分，展示用 formatRange）
                            double[] range = null;
                            // For metrics other than lipids, an 'a-b' range sets lo and hi;
                            // failing that, '< b' sets 0 and b. The ideal bounds stay as built in.
                            java.util.regex.Matcher rm = RANGE_PATTERN.matcher(refRange);
                            if (rm.find()) {
                                try { range = new double[]{Double.parseDouble(rm.group(1)), Double.parseDouble(rm.group(2))}; }
                                catch (NumberFormatException e) { /* ignore */ }
                            }
                            if (range == null) {
                                rm = LESS_THAN_PATTERN.matcher(refRange);
                                if (rm.find()) {
                                    try { range = new double[]{0, Double.parseDouble(rm.group(1))}; }
                                    catch (NumberFormatException e) { /* ignore */ }
                                }
                            }
                            if (range != null) {
                                metric.lo = range[0]; metric.hi = range[1];
                                metric.ref = formatRange(metric.lo, metric.hi, metric.unit);
                            }
                        }
                        // 从 results 的参考范围提取状态
                        int statusIdx = refRange.indexOf("状态：");
                        if (statusIdx < 0) statusIdx = refRange.indexOf("状态:");
                        if (statusIdx >= 0) {
                            String raw = refRange.substring(statusIdx + 3).replace("。", "").trim();
                            // 映射到正常/偏高/偏低
                            if (raw.contains("正常")) raw = "正常";
                            else if (raw.contains("偏高")) raw = "偏高";
                            else if (raw.contains("偏低")) raw = "偏低";
                            else if (raw.contains("低")) raw = "偏低";
                            else raw = raw.isEmpty() ? null : raw;
                            if (raw != null) metric.status = raw;
                        }
                    }

                    // 文本为 lo/hi 时按参考范围反推数值；无法解析数值的指标不计入
                    String vt = value.trim().toLowerCase();
                    // A value that reads 'lo'/'低' or 'hi'/'高' is placed just outside the
                    // acceptable range, so systolic 'HI' becomes 140.01 and scores as barely out
                    // of range. This also replaces any status taken from the reference entry.
                    if (vt.startsWith("lo") || vt.startsWith("低")) {
                        metric.value = metric.lo > 0 ? metric.lo - 0.01 : 0;
                        metric.status = "偏低";
                    } else if (vt.startsWith("hi") || vt.startsWith("高")) {
                        metric.value = metric.hi + 0.01;
                        metric.status = "偏高";
                    } else {
                        // Otherwise the first number in the value is used; if there is none, the
                        // entry is dropped.
                        Double vm = parseFirstNumber(value);
                        if (vm != null) metric.value = vm;
                        else metric = null;
                    }
                }
            }

            if (metric == null) continue;

            // ===== 评分：两阶段（ideal range 优先，再 acceptable range 兜底）=====
            int score;
            // Discrete urine items keep the score set above; numeric items use the banded scoring
            // below.
            if (metric.discrete) {
                score = metric.score;
            } else {
                double v = metric.value;
                double lo = metric.lo, hi = metric.hi;
                double ilo = metric.idealLo, ihi = metric.idealHi;
                // The width of each band outside the acceptable range is this fraction of that
                // range's span, picked from the metric's display name; glucose and ketone get
                // wider bands.
                double degFactor = metric.name.contains("血糖") ? 0.4
                        : metric.name.contains("血酮") ? 0.6
                        : metric.name.contains("脉搏") ? 0.2 : 0.15;
                if (v >= ilo && v <= ihi) {
                    score = 100;
                } else if (v >= lo && v <= hi) {
                    double idealSpan = ihi - ilo;
                    double dev = v < ilo ? (ilo - v) : (v - ihi);
                    score = Math.max(80, (int) Math.round(95 - dev / Math.max(idealSpan, 1e-9) * 15));
                } else {
                    // Beyond the acceptable range, the first band of width degW scores from 79
                    // down to 60 and the second from 59 down to 40. Farther out, the score is 40
                    // minus 20 for each acceptable span, with a floor of 0. For systolic 150, span
                    // is 50, degW is 7.5 and outD is 10, so it falls in the second band: 59 -
                    // 2.5/7.5*19 ≈ 52.67, rounded to 53.
                    double span = Math.max(hi - lo, 1e-9);
                    double outD = v < lo ? (lo - v) : (v - hi);
                    double degW = Math.max(degFactor * span, 1e-9);
                    if (outD <= degW) {
                        score = Math.max(60, (int) Math.round(79 - outD / Math.max(degW, 1e-9) * 19));
                    } else if (outD <= degW * 2) {
                        score = Math.max(40, (int) Math.round(59 - (outD - degW) / Math.max(degW, 1e-9) * 19));
                    } else {
                        score = Math.max(0, 40 - (int) Math.round((outD - degW * 2) / span * 20));
                    }
                }
            }
            metric.score = score;

            // A status that is already set wins. Otherwise a value and lower bound both at or
            // below 0 count as normal, and any other value is compared with the acceptable lo and
            // hi, so a score below 100 can still show 正常.
            String finalStatus = metric.status != null ? metric.status
                    : (metric.value <= 0 && metric.lo <= 0 ? "正常"
                    : (metric.value < metric.lo ? "偏低" : (metric.value > metric.hi ? "偏高" : "正常")));
            metric.status = finalStatus;
            metrics.add(metric);
        }

        return metrics;
    }

    // ===== 工具方法 =====

    public static Double parseFirstNumber(String text) {
        // Returns the first signed decimal in the text, so '约 -1.5 mmol' gives -1.5; text with no
        // digits gives null.
        Matcher m = NUMBER_PATTERN.matcher(text);
        if (m.find()) {
            try {
                return Double.parseDouble(m.group());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static String formatRange(double lo, double hi, String unit) {
        // A bound of 0 or below means there is no lower limit, so (0, 1.7, 'mmol/L') gives '≤ 1.7
        // mmol/L' and (3.9, 6.1, 'mmol/L') gives '3.9 ~ 6.1 mmol/L'. An empty unit adds no
        // trailing space.
        String u = unit.isEmpty() ? "" : (" " + unit);
        if (lo <= 0) {
            return "≤ " + formatNumber(hi) + u;
        } else {
            return formatNumber(lo) + " ~ " + formatNumber(hi) + u;
        }
    }

    /**
     * In extractMetrics, lipid keys keep their built-in reference ranges and a fixed unit.
     */
    public static boolean isLipidType(String metricKey) {
        return "tc".equals(metricKey) || "tg".equals(metricKey)
                || "hdl".equals(metricKey) || "ldl".equals(metricKey) || "tc_hdl".equals(metricKey);
    }

    public static String formatNumber(double n) {
        // Whole numbers print without a decimal, so 140.0 becomes '140'; other values use Double's
        // default text, such as 1.025.
        if (n == Math.floor(n)) return String.valueOf((int) n);
        if (Math.abs(n - Math.round(n)) < 1e-9) return String.valueOf(Math.round(n));
        return String.valueOf(n);
    }

    /**
     * 分类评分累加器：总分与指标数量
     */
    private static class IntPair {
        int first, second;
    }

    /**
     * Serializes the whole report, metrics and categories included, with the shared Gson; a null
     * report gives null.
     */
    public static String toJson2(HealthReport report) {
        if (report == null) return null;
        return GSON.toJson(report);
    }
}
