/*
 * Enrolls a speaker by turning each recording into MFCC frames with MfccExtractor, dropping
 * low-magnitude frames, and keeping each recording that still has at least 5 frames as one
 * template. verify runs the same pipeline on a test recording and scores it by the smallest DTW
 * distance to any template. Templates persist in SharedPreferences as a JSON array of Base64
 * strings written by encodeTemplate and read back by decodeTemplate, stored next to a registered
 * flag and a creation time. The getInstance singleton reuses the raw templates list to hold
 * DeviceClient entries for notifyRealValue, so each instance holds only one kind of element.
 */
package app.ecg;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.b_2;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.wake.support.MfccExtractor;
import client.DeviceClient;
import client.ListenerRefs;
import com.baidu.mapapi.map.f_2;
import listener.RealDataListener;
import listener.RealEcgListener;

/**
 * 声纹模板存储与匹配。
 *
 * 存储：SharedPreferences 中 Base64 编码的 MFCC 模板。
 * 匹配：DTW（动态时间规整）计算测试音频与注册模板的距离。
 */
public final class VoiceprintTemplate {

    private static final String TAG = "VoiceprintTemplate";
    /**
     * save and load must use this same preferences file and the same three keys, or load will
     * report nothing registered.
     */
    private static final String PREF_NAME = "voiceprint";
    /**
     * save writes this key in the same editor as voiceprint_registered and voiceprint_created_at;
     * load checks the flag before reading it.
     */
    private static final String KEY_TEMPLATES = "voiceprint_templates";

    /** 多个模板样本（每段有效注册音频一个）；单例实例中存放的是 DeviceClient 列表 */
    public ArrayList templates;

    /**
     * Starts with an empty list so that enroll and load can add templates directly.
     */
    public VoiceprintTemplate() {
        templates = new ArrayList<>();
    }

    // ==================== 单例 ====================

    public static VoiceprintTemplate instance;

    /**
     * Synchronized so that two threads racing on the first call still create only one instance.
     */
    public static synchronized VoiceprintTemplate getInstance() {
        if (instance == null) {
            VoiceprintTemplate vt = new VoiceprintTemplate(0);
            // The int constructor leaves templates null, so the list must be set here before
            // notifyRealValue iterates it.
            vt.templates = new ArrayList<>();
            instance = vt;
        }
        return instance;
    }

    // ==================== 静态工厂 ====================

    /** 从注册音频样本列表创建模板（每段音频的有效帧作为一个模板，用于 DTW 匹配） */
    public static VoiceprintTemplate enroll(ArrayList<short[]> recordings) {
        VoiceprintTemplate vt = new VoiceprintTemplate();
        for (short[] audio : recordings) {
            float[][] mfcc = MfccExtractor.computeMfcc(audio);
            // 只保留有效帧（去除静音帧）
            float[][] valid = filterActiveFrames(mfcc);
            // Recordings with fewer than 5 active frames are skipped rather than failing. If every
            // recording is skipped, the result has an empty list, which save refuses to write and
            // verify scores as 0.
            if (valid.length >= 5) { // 至少 5 帧有效
                vt.templates.add(valid);
            } else {
                Log.w(TAG, "一段音频有效帧数不足 (<5)，跳过: frames=" + valid.length);
            }
        }
        Log.i(TAG, "声纹注册完成: templates=" + vt.templates.size());
        return vt;
    }

    /** 从 SharedPreferences 加载 */
    public static VoiceprintTemplate load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean registered = prefs.getBoolean("voiceprint_registered", false);
        // Null is returned both when nothing was ever saved and when the stored data is missing or
        // unparsable, so callers cannot tell these cases apart.
        if (!registered) {
            return null;
        }

        String templatesJson = prefs.getString(KEY_TEMPLATES, null);
        if (templatesJson == null || templatesJson.isEmpty()) {
            return null;
        }

        try {
            JSONArray arr = new JSONArray(templatesJson);
            VoiceprintTemplate vt = new VoiceprintTemplate();
            for (int i = 0; i < arr.length(); i++) {
                float[][] mfcc = decodeTemplate(arr.getString(i));
                // Entries that decode to null or have fewer than 5 frames are dropped silently.
                // The loaded list can therefore be shorter than what was saved, or even empty.
                if (mfcc != null && mfcc.length >= 5) {
                    vt.templates.add(mfcc);
                }
            }
            // The creation time is only logged; it reads 0 when it was never written.
            long savedAt = prefs.getLong("voiceprint_created_at", 0);
            Log.i(TAG, "声纹模板已加载: templates=" + vt.templates.size()
                    + " created=" + savedAt);
            return vt;
        } catch (JSONException e) {
            Log.e(TAG, "解析声纹模板失败: " + e.getMessage());
            return null;
        }
    }

    // ==================== 实时数据分发 ====================

    /** 向已登记的实时数据/ECG 回调分发数值（type 3 → 1777，type 4 → 1776） */
    public void notifyRealValue(float value, int type) {
        // Each element is cast to DeviceClient as the loop reads it, outside the try. This is only
        // valid on an instance whose list holds DeviceClient entries, such as the singleton.
        for (DeviceClient entry : (ArrayList<DeviceClient>) templates) {
            ListenerRefs refs = entry.listeners;
            // A fresh map is built for each entry, so a listener that keeps or alters its map does
            // not affect other entries.
            HashMap map = new HashMap<>();
            map.put("code", 0);
            map.put("data", value);
            // Types other than 3 and 4 reach no listener; the map built for them is discarded.
            if (type != 3 && type != 4) {
                continue;
            }
            try {
                // Type 3 sends dataType 1777 and logs each delivery, while type 4 sends 1776
                // without logging. Both go first to the data listener and then to the ECG
                // listener, each only while its weak reference is set and not yet cleared.
                if (type == 3) {
                    map.put("dataType", 1777);
                    Reference dataRef = refs.dataListenerRef;
                    if (dataRef != null) {
                        RealDataListener dataListener = (RealDataListener) dataRef.get();
                        if (dataListener != null) {
                            b_2.logDebug("RR值 " + dataListener + " " + map);
                            dataListener.onRealDataResponse(1777, map);
                        }
                    }
                    Reference ecgRef = refs.ecgListenerRef;
                    if (ecgRef != null) {
                        RealEcgListener ecgListener = (RealEcgListener) ecgRef.get();
                        if (ecgListener != null) {
                            b_2.logDebug("RR值 " + ecgListener + " " + map);
                            ecgListener.onRealECGResponse(1777, map);
                        }
                    }
                } else {
                    map.put("dataType", 1776);
                    Reference dataRef = refs.dataListenerRef;
                    if (dataRef != null) {
                        RealDataListener dataListener = (RealDataListener) dataRef.get();
                        if (dataListener != null) {
                            dataListener.onRealDataResponse(1776, map);
                        }
                    }
                    Reference ecgRef = refs.ecgListenerRef;
                    if (ecgRef != null) {
                        RealEcgListener ecgListener = (RealEcgListener) ecgRef.get();
                        if (ecgListener != null) {
                            ecgListener.onRealECGResponse(1776, map);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ==================== 持久化 ====================

    /** 保存模板到 SharedPreferences */
    public void save(Context ctx) {
        // With an empty list nothing is written, so any previously saved templates stay in place.
        if (templates.isEmpty()) {
            Log.w(TAG, "无模板可保存");
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        JSONArray arr = new JSONArray();
        try {
            // The list is cast to float[][], so this only works on instances built by enroll or
            // load.
            for (float[][] mfcc : (ArrayList<float[][]>) templates) {
                arr.put(encodeTemplate(mfcc));
            }
            // All three keys go through one editor and one apply. If encoding throws earlier,
            // apply is never reached and the stored data is unchanged.
            prefs.edit()
                    .putBoolean("voiceprint_registered", true)
                    .putString(KEY_TEMPLATES, arr.toString())
                    .putLong("voiceprint_created_at", System.currentTimeMillis())
                    .apply();
            // The size is the character count divided by 1024 with integer division, so 3000
            // characters logs as 2KB.
            Log.i(TAG, "声纹模板已保存: templates=" + templates.size()
                    + " size=" + (arr.toString().length() / 1024) + "KB");
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("保存声纹模板失败: "), TAG);
        }
    }

    // ==================== 匹配 ====================

    /**
     * 验证测试音频与注册模板的相似度。
     *
     * @param recording 录制的音频
     * @return 相似度分数 [0, 1]，越大越相似（0.55 为通过阈值）
     */
    public float verify(short[] recording) {
        // 短音频拒绝
        int minSamples = 16000;
        // Recordings shorter than 16000 samples score 0 before any MFCC work is done.
        if (recording.length < minSamples) {
            Log.w(TAG, "验证音频太短: samples=" + recording.length);
            return 0f;
        }
        if (templates.isEmpty()) {
            Log.w(TAG, "无注册模板");
            return 0f;
        }

        float[][] mfcc = MfccExtractor.computeMfcc(recording);
        float[][] valid = filterActiveFrames(mfcc);
        // The test recording must pass the same 5-frame rule used at enrollment.
        if (valid.length < 5) {
            Log.w(TAG, "测试音频有效帧数不足: frames=" + valid.length);
            return 0f;
        }

        float minDist = Float.MAX_VALUE;
        int bestIndex = -1;
        StringBuilder distLog = new StringBuilder();

        // Every template is compared and the smallest distance wins. bestIndex is 0-based and is
        // logged as T1, T2 and so on.
        for (int i = 0; i < templates.size(); i++) {
            float[][] tmpl = (float[][]) templates.get(i);
            float dist = dtwDistance(tmpl, valid);
            if (i > 0) distLog.append(", ");
            distLog.append(String.format("T%d=%.1f", i + 1, dist));
            if (dist < minDist) {
                minDist = dist;
                bestIndex = i;
            }
        }

        // 映射到 [0, 1]
        float score = Math.max(0f, Math.min(1f, 1f - minDist / 160f));
        // The score is 1 - minDist/160, clamped to [0, 1]. For example, minDist 40 gives 0.75 and
        // passes, minDist 80 gives 0.5 and fails, and any distance of 160 or more gives 0. pass is
        // used only for the log; the caller receives the raw score.
        boolean pass = score >= 0.55f;
        Log.i(TAG, String.format(
                "╔══════════════════════════════════════╗\n"
                + "║      声纹验证结果                     ║\n"
                + "╠══════════════════════════════════════╣\n"
                + "║ 模板数: %d  测试帧数: %d              ║\n"
                + "║ DTW距离: [%s]                        ║\n"
                + "║ 最佳匹配: T%d 距离=%.1f               ║\n"
                + "║ 声纹分数: %.3f  (阈值: %.2f)          ║\n"
                + "║ 结果: %s                              ║\n"
                + "╚══════════════════════════════════════╝",
                templates.size(), valid.length, distLog,
                bestIndex + 1,
                minDist, score, 0.55f,
                pass ? "✅ 通过" : "❌ 不通过"
        ));
        return score;
    }

    // ==================== DTW 距离 ====================

    /**
     * 计算两组 MFCC 帧之间的 DTW 距离（平均每帧距离）。
     *
     * 标准 DTW 算法，带局部窗口约束（Sakoe-Chiba band）以提升速度。
     * 复杂度 O(n*m)，但约束带可显著降低实际运算量。
     */
    private float dtwDistance(float[][] seq1, float[][] seq2) {
        int n = seq1.length;
        int m = seq2.length;
        // An empty sequence yields Float.MAX_VALUE, which verify clamps to a score of 0.
        if (n == 0 || m == 0) return Float.MAX_VALUE;

        // 创建 (n+1) x (m+1) 累积距离表
        float[][] dp = new float[n + 1][m + 1];
        // Every cell starts at MAX_VALUE to mean unreachable, and dp[0][0] = 0 is the only
        // starting point.
        for (int i = 0; i <= n; i++) {
            java.util.Arrays.fill(dp[i], Float.MAX_VALUE);
        }
        dp[0][0] = 0f;

        // Sakoe-Chiba 局部窗口宽度
        int window = Math.max(30, Math.abs(n - m));

        for (int i = 1; i <= n; i++) {
            // Only j within the window of i is computed; for example, with a window of 30, i=50
            // covers j=20..80, capped at m. The window widens to |n - m| when the lengths differ
            // by more than 30, so dp[n][m] is always reached.
            int jStart = Math.max(1, i - window);
            int jEnd = Math.min(m, i + window);
            for (int j = jStart; j <= jEnd; j++) {
                // 欧氏距离
                float dist = 0f;
                // If two frames differ in coefficient count, only the shorter length is compared.
                for (int d = 0; d < Math.min(seq1[i - 1].length, seq2[j - 1].length); d++) {
                    float diff = seq1[i - 1][d] - seq2[j - 1][d];
                    dist += diff * diff;
                }
                dist = (float) Math.sqrt(dist);

                // 累积距离
                float prev = Math.min(dp[i - 1][j], Math.min(dp[i][j - 1], dp[i - 1][j - 1]));
                // An unreachable predecessor counts as 0 instead of being added to MAX_VALUE, so
                // such a cell starts a fresh path from its own frame distance.
                dp[i][j] = dist + (prev == Float.MAX_VALUE ? 0 : prev);
            }
        }

        // The distance is normalised by the combined length so that long and short recordings
        // score alike; for example, n=40, m=60 and a cumulative 4000 give 40.
        return dp[n][m] / (n + m); // 平均每帧距离
    }

    // ==================== 辅助方法 ====================

    /** 过滤 MFCC 帧，保留有效（非静音/非噪声）的帧 */
    public static float[][] filterActiveFrames(float[][] mfcc) {
        // An empty input is returned as is.
        if (mfcc.length == 0) return mfcc;
        // 计算每帧的能量（用 MFCC 系数的二范数作为能量代理）
        ArrayList<Integer> activeIndices = new ArrayList<>();
        float energyThreshold = 50f; // MFCC 系数幅度阈值（可调优）
        for (int i = 0; i < mfcc.length; i++) {
            float energy = 0f;
            for (int j = 0; j < mfcc[i].length; j++) {
                energy += mfcc[i][j] * mfcc[i][j];
            }
            // A frame is kept only if the L2 norm of its coefficients exceeds 50. Coefficients
            // (30, 40) have norm 50 and are dropped, while (30, 41) is kept.
            if (Math.sqrt(energy) > energyThreshold) {
                activeIndices.add(i);
            }
        }
        if (activeIndices.isEmpty()) {
            return new float[0][0];
        }
        // Frame order is preserved, and each row is the same array object as in the input, so
        // changing a row of the result changes the input too.
        float[][] filtered = new float[activeIndices.size()][];
        for (int i = 0; i < activeIndices.size(); i++) {
            filtered[i] = mfcc[activeIndices.get(i)];
        }
        return filtered;
    }

    /** 将 float[][] MFCC 模板编码为 Base64 字符串 */
    public static String encodeTemplate(float[][] mfcc) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The layout is a row count, a column count (only when rows > 0), then rows×cols floats
        // row by row, all big-endian as DataOutputStream writes them.
        dos.writeInt(mfcc.length);
        if (mfcc.length > 0) {
            // The column count comes from the first row only, so every row must have that length
            // for decodeTemplate to read the data back in step.
            dos.writeInt(mfcc[0].length);
        }
        for (float[] frame : mfcc) {
            for (float v : frame) {
                dos.writeFloat(v);
            }
        }
        dos.flush();
        // NO_WRAP keeps the string free of line breaks and matches the flag used in
        // decodeTemplate. For example, 100 rows of 13 floats make 5208 bytes and 6944 Base64
        // characters.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /** 从 Base64 字符串解码为 float[][] MFCC 模板 */
    public static float[][] decodeTemplate(String encoded) {
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            DataInputStream dis = new DataInputStream(new java.io.ByteArrayInputStream(data));
            // Data shorter than the header plus rows×cols floats raises EOFException here or
            // below, which is caught and returned as null.
            int rows = dis.readInt();
            int cols = dis.readInt();
            float[][] mfcc = new float[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    mfcc[i][j] = dis.readFloat();
                }
            }
            return mfcc;
        } catch (IOException e) {
            f_2.s(e, new StringBuilder("反序列化 MFCC 失败: "), TAG);
            return null;
        }
    }

    /**
     * Leaves templates null; getInstance calls it and then sets the list itself.
     */
    public VoiceprintTemplate(int ignored) {}
}
