/*
 * Applies a finished blood-pressure measurement on the main thread. It first cancels both timeouts
 * and resets the measuring flags and connectState. On failure, systolic holds an error code that
 * is turned into a message for the status, advice text and a toast. On success, the readings are
 * shown and classified, a HealthTestRecord is saved when a person is selected, and the activity's
 * advice key and cache state are prepared before refreshAdviceView.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HealthRecordStore;

/**
 * 血压测量结束后在主线程执行：失败时提示原因；成功时更新界面、
 * 保存记录并准备 AI 建议缓存。
 */
public final class BloodPressureResultTask implements Runnable {

    public final BloodPressureActivity activity;
    public final boolean failed;
    public final int systolic;
    public final int diastolic;
    public final int pulse;

    public BloodPressureResultTask(BloodPressureActivity activity, boolean failed,
                            int systolic, int diastolic, int pulse) {
        this.activity = activity;
        this.failed = failed;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
    }

    @Override public void run() {
        // The timeouts are cancelled and the flags cleared on both outcomes, so a late timeout
        // cannot override this result and a new measurement can start.
        activity.cancelConnectTimeout();
        activity.cancelNotifyTimeout();
        activity.measuring = false;
        activity.measurementStarted = false;
        activity.disconnectedMidway = false;
        activity.connectState = 1;

        if (failed) {
            // 失败时 systolic 携带错误码
            String errMsg;
            // Error codes 1–7 map to specific causes; any other code, including 0, shows the
            // generic unknown-error text.
            switch (systolic) {
                case 1: errMsg = "传感器震荡异常"; break;
                case 2: errMsg = "检测不到足够的心跳或无法计算血压"; break;
                case 3: errMsg = "测量结果异常"; break;
                case 4: errMsg = "袖带过松或漏气"; break;
                case 5: errMsg = "气管被堵住"; break;
                case 6: errMsg = "测量时压力波动大"; break;
                case 7: errMsg = "压力超过上限"; break;
                default: errMsg = "未知测量错误"; break;
            }
            activity.setStatus("测量失败：" + errMsg);
            activity.stateLabel.setText("待测量");
            activity.gaugeView.setProgress(0f);
            activity.setAdviceText("本次测量失败：" + errMsg + "。请调整姿势和袖带后重新测量。");
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
        } else {
            activity.systolic = systolic;
            activity.diastolic = diastolic;
            activity.pulse = pulse;
            activity.systolicText.setText(String.valueOf(systolic));
            activity.diastolicText.setText(String.valueOf(diastolic));
            activity.pulseText.setText(String.valueOf(pulse));
            activity.stateLabel.setText("完成");
            activity.gaugeView.setProgress(1f);
            activity.setStatus("测量完成");

            // Systolic 140 or above, or diastolic 90 or above, counts as high. Otherwise it is
            // normal only when systolic ≥ 90 and diastolic ≥ 60. Examples: 130/85 is normal,
            // 120/95 is high, 85/55 is low.
            String level = systolic < 140 ? (diastolic < 90 ? (systolic >= 90 && diastolic >= 60 ? "正常" : "偏低") : "偏高") : "偏高";
            String advice = "您的血压是：高压" + systolic + "mmHg，低压" + diastolic + "mmHg，心率每分钟" + pulse
                    + "次。根据世界卫生组织标准，您的血压" + level + "。点击下方AI问诊查看详情。";
            activity.setAdviceText(advice);

            // A record is stored only when a person is selected. A save failure is only logged;
            // the screen already shows the result.
            if (activity.personId != null) {
                try {
                    java.util.HashMap map = new java.util.HashMap<>();
                    map.put("收缩压", systolic + " mmHg");
                    map.put("舒张压", diastolic + " mmHg");
                    map.put("脉搏", pulse + " 次/分");
                    HealthRecordStore hrs = new HealthRecordStore(activity);
                    HealthTestRecord record = new HealthTestRecord();
                    record.setId(java.util.UUID.randomUUID().toString());
                    record.setPersonId(activity.personId);
                    record.setTestType("blood_pressure");
                    record.setTestTypeName("血压");
                    record.setTestTime(System.currentTimeMillis());
                    record.setResultsJson(new com.google.gson.Gson().toJson(map));
                    String sessionId = activity.tonguePhotoPath;
                    if (sessionId != null && !sessionId.isEmpty()) {
                        // A non-empty sessionId is stored in the facePhotoPath field of the
                        // record.
                        record.setFacePhotoPath(activity.tonguePhotoPath);
                    }
                    // reportId takes the id returned by the store for the inserted or updated
                    // record.
                    activity.reportId = hrs.upsertAndGetId(record);
                    android.util.Log.d("BloodPressureActivity", "血压记录已保存: " + record.getId());
                } catch (Exception e) {
                    android.util.Log.e("BloodPressureActivity", "保存血压记录失败", e);
                }
            }

            String aiKey = activity.buildAdviceKey(systolic, diastolic, pulse);
            activity.adviceKey = aiKey;
            App app = App.getInstance();
            app.setCurrentAiAdviceKey(aiKey);
            // When the app already caches advice for this reading's key, it is shown at once;
            // otherwise the result stays empty. Loading and raw text are reset in both cases
            // before refreshAdviceView.
            if (app.hasAiAdviceCache(aiKey)) {
                activity.adviceResult = app.getAiAdviceContent();
            } else {
                activity.adviceResult = "";
            }
            activity.adviceLoading = false;
            activity.adviceRaw = "";
            activity.refreshAdviceView();
        }
    }
}
