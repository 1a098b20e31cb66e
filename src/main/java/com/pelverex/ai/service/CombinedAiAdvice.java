/*
 * Runs a combined health check. It sends a tongue photo to a remote recognition endpoint and
 * extracts the reply text. It groups a person's stored test records by type and builds one prompt
 * for an AI analysis from those records and the tongue text. It also packs the latest results, the
 * AI advice, a score report and a score and metric trend into a new record of type combined. The
 * recordTypes array fixes the type order everywhere. Every "latest" or "recent" choice follows the
 * order that HealthRecordStore.listByKey returns. The upload uses a blocking execute(), so it must
 * run off the main thread.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.model.HealthReport;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TrendReport;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** 综合体检：舌象照片识别、AI 建议 Prompt 组装、综合记录与趋势数据构建。 */
public abstract class CombinedAiAdvice {

    /**
     * Read once when the class loads, so later changes to the remote config are not picked up by
     * this field.
     */
    public static final String apiBase = RemoteAiConfig.getAdviceUrl();

    static {
        MediaType.parse("application/json; charset=UTF-8");
    }

    /**
     * One client shared by every call, so connections are pooled; uploads and replies may take up
     * to two minutes before the call fails with an exception.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    /**
     * This order decides the section order in the prompt, the order of latestRecordsPerType and
     * the key order of recentRecordsByType.
     */
    public static final String[] recordTypes = {
            "blood_sugar", "ketone_uric_acid", "urine", "blood_pressure", "blood_lipid"
    };

    // ==================== 照片识别 ====================

    /** 上传舌象照片进行识别，识别失败返回空串。 */
    public static String recognizeTongueImage(File file) {
        // Any exception, a non-success status or an empty body all end in the empty string at the
        // bottom.
        try {
            String apiUrl = RemoteAiConfig.getSpring2BaseUrl() + "/api/image/recognize";
            String modelName = RemoteAiConfig.getImageModel();
            // The MIME subtype comes only from the file name; .jpg and any unknown extension are
            // sent as image/jpeg.
            String ext = "jpeg";
            String name = file.getName().toLowerCase();
            if (name.endsWith(".png")) ext = "png";
            else if (name.endsWith(".webp")) ext = "webp";

            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("image/" + ext), file))
                    .addFormDataPart("prompt", "请用一两句话简要描述这张舌象照片中舌体的颜色、形态，以及舌苔的颜色、厚薄、润燥和是否有异常。只输出客观描述，不做诊断。限制50字以内。")
                    .addFormDataPart("apiKey", "YOUR_API_KEY")
                    .addFormDataPart("model", modelName)
                    .build();

            Request req = new Request.Builder()
                    .url(apiUrl)
                    .header("X-Device-Token", App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(body).build();
            Response resp = httpClient.newCall(req).execute();
            // string() consumes the body, so it is read exactly once and then reused for the check
            // and the parse.
            String bodyStr = resp.body() != null ? resp.body().string() : "";
            Log.d("CombinedAiAdvice", "舌象识别响应码: " + resp.code());
            if (resp.isSuccessful() && !bodyStr.isEmpty()) {
                // extractAiText may hand back the raw body when the reply shape is unknown, so the
                // result is not always a short description.
                return extractAiText(bodyStr);
            }
        } catch (Exception e) {
            Log.e("CombinedAiAdvice", "舌象照片分析失败: " + e.getMessage(), e);
        }
        return "";
    }

    public static String buildAdvicePrompt(String personName, int age, double heightCm, double weightKg,
                                     LinkedHashMap<String, List<HealthTestRecord>> byType,
                                     String tongueInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("测试人信息：");
        if (personName != null && !personName.isEmpty()) sb.append(personName).append("，");
        if (age > 0) sb.append(age).append("岁，");
        // Whole numbers lose the decimal part, e.g. 170.0 gives "170cm" while 170.5 gives
        // "170.5cm".
        if (heightCm > 0) sb.append(heightCm == Math.floor(heightCm) ? String.valueOf((int) heightCm) : String.valueOf(heightCm)).append("cm，");
        if (weightKg > 0) sb.append(weightKg == Math.floor(weightKg) ? String.valueOf((int) weightKg) : String.valueOf(weightKg)).append("kg，");
        sb.append("。以下为该测试人最近多次（每种类型最多最近3次，按时间从旧到新）各项体检设备的检测结果：");

        for (String type : recordTypes) {
            List<HealthTestRecord> typeList = byType.get(type);
            if (typeList == null || typeList.isEmpty()) continue;
            // Walks each list from end to start, so the record recentRecordsByType took first from
            // the store is written last.
            for (int i = typeList.size() - 1; i >= 0; i--) {
                HealthTestRecord r = typeList.get(i);
                String typeName = r.getTestTypeName();
                // Falls back to the fixed label for the type code when the record carries no
                // display name.
                if (typeName == null || typeName.isEmpty()) typeName = typeLabel(r.getTestType());
                sb.append(" 【").append(typeName).append(" · ").append(formatDate(r.getTestTime())).append("】");
                Map<String, String> map = parseValueMap(r.getResultsJson());
                // A null map means empty or unparsable results, so only the header and any remark
                // are written for that record.
                if (map != null) {
                    for (Map.Entry<String, String> e : map.entrySet()) {
                        sb.append(e.getKey()).append("：").append(e.getValue()).append("，");
                    }
                }
                if (r.getRemark() != null && !r.getRemark().isEmpty()) {
                    sb.append("（备注：").append(r.getRemark()).append("）");
                }
            }
        }
        if (tongueInfo != null && !tongueInfo.isEmpty()) {
            // Long text is cut to its first 200 characters plus "...", keeping the prompt bounded;
            // 250 characters become 203.
            String tongueText = tongueInfo.length() > 200 ? tongueInfo.substring(0, 200) + "..." : tongueInfo;
            sb.append(" 舌象信息：").append(tongueText);
        }
        sb.append("。你是一个全科医生，请结合以上所有检测结果");
        // Uses the same test as the tongue block above, so the instructions mention tongue data
        // only when it was actually included.
        if (tongueInfo != null && !tongueInfo.isEmpty()) {
            sb.append("和舌象信息");
        }
        sb.append("进行综合分析，重点评估各项指标随时间的变化趋势、指标之间的关联性和潜在健康风险，给出综合的健康评估与改善建议，限制字数1500。请使用Markdown格式输出，至少包含以下二级标题：## 总体评估、## 指标关联分析、## 潜在风险、## 改善建议，每个小节用-列表给出要点，并可使用**加粗**突出重点。");
        if (tongueInfo != null && !tongueInfo.isEmpty()) {
            sb.append("注意：总体评估中必须结合舌象信息（舌质、舌苔颜色与厚薄等）与检测结果进行综合判断，明确提及舌象表现。");
        }
        return sb.toString();
    }

    public static HealthTestRecord buildCombinedRecord(HealthDetectorActivity activity, String personId,
                                                  ArrayList<HealthTestRecord> latest,
                                                  LinkedHashMap<String, List<HealthTestRecord>> byType,
                                                  String aiAdvice, String facePhotoPath) {
        try {
            LinkedHashMap<String, String> allResults = new LinkedHashMap<>();
            // Keys are prefixed with the type name, e.g. "[血脂] 总胆固醇", so equal field names from
            // different types do not overwrite each other.
            for (HealthTestRecord r : latest) {
                String typeName = r.getTestTypeName();
                if (typeName == null || typeName.isEmpty()) typeName = typeLabel(r.getTestType());
                Map<String, String> map = parseValueMap(r.getResultsJson());
                if (map != null) {
                    for (Map.Entry<String, String> e : map.entrySet()) {
                        allResults.put("[" + typeName + "] " + e.getKey(), e.getValue());
                    }
                }
            }

            HealthTestRecord record = new HealthTestRecord();
            // Each call makes a fresh random id, so building twice yields two distinct records.
            record.setId(UUID.randomUUID().toString());
            record.setPersonId(personId);
            record.setTestType("combined");
            record.setTestTypeName("综合体检");
            // The same timestamp is used for testTime and as the last trend date, so both show the
            // same day.
            long now = System.currentTimeMillis();
            record.setTestTime(now);

            Gson gson = new Gson();
            record.setResultsJson(gson.toJson(allResults));
            record.setAiAdvice(aiAdvice);

            // The score report is built only from the latest record per type; byType feeds just
            // the trend metrics.
            HealthReport report = HealthScoreCalculator.buildReportFromRecords(latest);
            String reportJson = HealthScoreCalculator.toJson2(report);
            record.setReportJson(reportJson);

            // 构造趋势曲线数据（取同一测试人之前的健康得分 + 当前得分）。
            if (report != null) {
                String trendJson = buildTrendJson(activity, personId, byType, report.overallScore, now);
                record.setTrendJson(trendJson);
            }

            if (facePhotoPath != null && !facePhotoPath.isEmpty()) {
                record.setFacePhotoPath(facePhotoPath);
            }
            return record;
        } catch (Exception e) {
            Log.e("CombinedAiAdvice", "构建综合记录失败", e);
            return null;
        }
    }

    public static String buildTrendJson(HealthDetectorActivity activity, String personId,
                                  LinkedHashMap<String, List<HealthTestRecord>> byType,
                                  int currentScore, long currentTime) {
        TrendReport tr = new TrendReport();

        ArrayList<HealthTestRecord> allCombined = new ArrayList<>();
        if (personId != null) {
            ArrayList<HealthTestRecord> all = new HealthRecordStore(activity).listByKey(personId);
            for (HealthTestRecord r : all) {
                if ("combined".equals(r.getTestType())) allCombined.add(r);
            }
        }
        // At most two earlier combined records are used, so scores holds one to three points. With
        // store order [A, B, ...], scores becomes [B, A, current].
        int take = Math.min(allCombined.size(), 2);
        for (int i = take - 1; i >= 0; i--) {
            HealthTestRecord r = allCombined.get(i);
            HealthReport hr = null;
            if (r.getReportJson() != null && !r.getReportJson().isEmpty()) {
                try { hr = new Gson().fromJson(r.getReportJson(), HealthReport.class); }
                catch (Exception ignored) {}
            }
            // A missing, unparsable or non-positive stored score is plotted as 0 so scores and
            // dates stay the same length.
            tr.scores.add(hr != null && hr.overallScore > 0 ? hr.overallScore : 0);
            tr.dates.add(formatDate(r.getTestTime()));
        }
        tr.scores.add(currentScore);
        tr.dates.add(formatDate(currentTime));

        // Metric values are drawn from byType, not from the combined records, and
        // appendTrendMetric trims each list to the score count.
        appendTrendMetric(tr, "血糖", mapRecordValues(byType.get("blood_sugar"), map -> extractMetricValue("血糖值", map)), "mmol/L");
        appendTrendMetric(tr, "尿酸", mapRecordValues(byType.get("ketone_uric_acid"), map -> extractMetricValue("尿酸", map)), "μmol/L");
        // Blood pressure counts only when both readings are found, e.g. values "128 mmHg" and "82"
        // give "128/82".
        appendTrendMetric(tr, "血压", mapRecordValues(byType.get("blood_pressure"), map -> {
            String sbp = extractMetricValue("收缩压", map);
            String dbp = extractMetricValue("舒张压", map);
            return (sbp != null && dbp != null) ? sbp + "/" + dbp : null;
        }), "mmHg");
        appendTrendMetric(tr, "血酮", mapRecordValues(byType.get("ketone_uric_acid"), map -> extractMetricValue("血酮", map)), "mmol/L");
        appendTrendMetric(tr, "尿液", mapRecordValues(byType.get("urine"), map -> extractMetricValue("参考范围", map)), "");
        appendTrendMetric(tr, "总胆固醇", mapRecordValues(byType.get("blood_lipid"), map -> extractMetricValue("总胆固醇", map)), "mmol/L");
        appendTrendMetric(tr, "甘油三酯", mapRecordValues(byType.get("blood_lipid"), map -> extractMetricValue("甘油三酯", map)), "mmol/L");
        appendTrendMetric(tr, "高密度脂蛋白", mapRecordValues(byType.get("blood_lipid"), map -> extractMetricValue("高密度脂蛋白", map)), "mmol/L");
        appendTrendMetric(tr, "低密度脂蛋白", mapRecordValues(byType.get("blood_lipid"), map -> extractMetricValue("低密度脂蛋白", map)), "mmol/L");
        appendTrendMetric(tr, "TC/HDL比值", mapRecordValues(byType.get("blood_lipid"), map -> extractMetricValue("TC/HDL", map)), "");

        return new Gson().toJson(tr);
    }

    // ==================== 工具方法 ====================

    public static ArrayList<HealthTestRecord> latestRecordsPerType(Context ctx, String personId) {
        ArrayList<HealthTestRecord> list = new ArrayList<>();
        // A null person gets an empty list, not a store lookup.
        if (personId == null) return list;
        ArrayList<HealthTestRecord> all = new HealthRecordStore(ctx).listByKey(personId);
        for (String t : recordTypes) {
            for (HealthTestRecord r : all) {
                // break keeps only the first match in store order, so there is at most one record
                // per type, and types with no record are simply absent.
                if (t.equals(r.getTestType())) { list.add(r); break; }
            }
        }
        return list;
    }

    public static LinkedHashMap<String, List<HealthTestRecord>> recentRecordsByType(HealthDetectorActivity activity, String personId) {
        LinkedHashMap<String, List<HealthTestRecord>> byType = new LinkedHashMap<>();
        if (personId == null) return byType;
        ArrayList<HealthTestRecord> all = new HealthRecordStore(activity).listByKey(personId);
        // Each type keeps at most its first three records in store order. Types with none are left
        // out, so byType.get can return null; buildAdvicePrompt and mapRecordValues both check for
        // that.
        int cap = 3;
        for (String t : recordTypes) {
            List<HealthTestRecord> list = new ArrayList<>();
            for (HealthTestRecord r : all) {
                if (!t.equals(r.getTestType())) continue;
                list.add(r);
                if (list.size() >= cap) break;
            }
            if (!list.isEmpty()) byType.put(t, list);
        }
        return byType;
    }

    public static String typeLabel(String type) {
        if ("blood_sugar".equals(type)) return "血糖";
        if ("ketone_uric_acid".equals(type)) return "血酮/尿酸";
        if ("urine".equals(type)) return "尿液";
        if ("blood_pressure".equals(type)) return "血压";
        if ("blood_lipid".equals(type)) return "血脂";
        if ("combined".equals(type)) return "综合体检";
        // Unknown codes are returned unchanged, and null stays null.
        return type;
    }

    public static String extractAiText(String body) {
        try {
            JSONObject root = new JSONObject(body);
            // 后端统一响应格式 {"code":200,"message":...,"data":<aiText>}
            if (root.has("code") && root.has("message")) {
                // A non-integer code makes getInt throw, which is caught and leads to the raw body
                // being returned.
                int code = root.getInt("code");
                if (code == 200) {
                    if (root.has("data") && !root.isNull("data")) {
                        Object ed = root.get("data");
                        if (ed instanceof String) return (String) ed;
                    }
                } else {
                    // A wrapped reply with a non-200 code gives the empty string, which
                    // recognizeTongueImage's callers see the same as a failure.
                    return "";
                }
            }
            // output 数组格式：取第一个 message 中的 output_text
            if (root.has("output")) {
                JSONArray output = root.getJSONArray("output");
                for (int i = 0; i < output.length(); i++) {
                    JSONObject msg = output.getJSONObject(i);
                    if ("message".equals(msg.optString("type", "")) && msg.has("content")) {
                        JSONArray content = msg.getJSONArray("content");
                        for (int j = 0; j < content.length(); j++) {
                            JSONObject c = content.getJSONObject(j);
                            if ("output_text".equals(c.optString("type", ""))) {
                                return c.optString("text", "");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CombinedAiAdvice", "解析舌象识别响应失败: " + e.getMessage());
        }
        // An unrecognised shape or a parse error returns the whole body text unchanged.
        return body;
    }

    public static String formatDate(long ms) {
        // A new formatter per call avoids sharing the non-thread-safe SimpleDateFormat. The year
        // is dropped and the default time zone applies, e.g. 3 March gives "03-03".
        return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(ms));
    }

    public static ArrayList<String> mapRecordValues(List<HealthTestRecord> records, Function<Map<String, String>, String> mapper) {
        ArrayList<String> out = new ArrayList<>();
        if (records == null) return out;
        // Reverse order matches the prompt. Null or empty mapped values are dropped, so the output
        // can be shorter than records and not line up with the trend dates.
        for (int i = records.size() - 1; i >= 0; i--) {
            String val = mapper.apply(parseValueMap(records.get(i).getResultsJson()));
            if (val != null && !val.isEmpty()) out.add(val);
        }
        return out;
    }

    public static void appendTrendMetric(TrendReport tr, String name, ArrayList<String> vals, String unit) {
        // A metric with no values is left out of the trend entirely.
        if (vals.isEmpty()) return;
        // Keeps only the newest entries that fit the score axis; with 4 values and 3 scores,
        // values 2 to 4 are kept.
        int n = Math.min(vals.size(), tr.scores.size());
        TrendReport.TrendMetric m = new TrendReport.TrendMetric();
        m.name = name;
        m.unit = unit;
        m.vals = new ArrayList<>(vals.subList(vals.size() - n, vals.size()));
        tr.metrics.add(m);
    }

    public static Map<String, String> parseValueMap(String json) {
        // Returns null rather than an empty map; callers all test for null.
        if (json == null || json.isEmpty()) return null;
        try {
            Type t = new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType();
            return new Gson().fromJson(json, t);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches the first signed decimal, e.g. "5.6 mmol/L" gives "5.6" and "<0.1" gives "0.1";
     * exponent forms are not matched.
     */
    public static final Pattern numberPattern =
            Pattern.compile("-?\\d+(\\.\\d+)?");

    public static String extractMetricValue(String keyword, Map<String, String> map) {
        if (map == null) return null;
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Reference-range entries are skipped, so a key like "血糖值参考范围" never supplies the
            // value for "血糖值".
            if (e.getKey().contains("参考范围")) continue;
            if (e.getKey().contains(keyword)) {
                String val = e.getValue();
                if (val != null) {
                    Matcher m = numberPattern.matcher(val);
                    return m.find() ? m.group() : null;
                }
                // A matching key with a null value ends the search instead of trying later keys.
                return null;
            }
        }
        return null;
    }
}
