/*
 * Runs one AI health-advice request and reports its outcome through App under adviceKey. Kind 0
 * comes from the BloodLipidActivity constructor: it builds a prompt from the lipid values plus an
 * optional tongue-photo analysis, may retry once with a simpler prompt, and on success writes the
 * advice into the latest stored record. Kind 1 comes from the HealthDetectorActivity constructor:
 * it loads the user's records, builds a combined prompt and saves a newly built record. Both
 * branches start with a network probe and stop early if it fails, and both upload the saved record
 * through HealthReportUploader.
 */
package com.pelverex.ai;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.service.AiAdviceClient;
import com.pelverex.ai.service.AiAdviceProbe;
import com.pelverex.ai.service.AiFailureReason;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.CombinedAiAdvice;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.HealthReportUploader;

import app.speech.AiAdviceResult;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class AiAdviceRunnable implements Runnable {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Key passed to every App call in run, so content and failure notices for one request are
     * always filed under the same entry.
     */
    public final String adviceKey;
    /**
     * The shared text fields change meaning with kind: for kind 0, primaryText is the tongue photo
     * path, secondaryText the gender and extraText the user name; for kind 1, primaryText is the
     * user id, secondaryText the photo path and extraText the gender.
     */
    public final String primaryText;
    public final String secondaryText;
    public final int age;
    public final double height;
    public final double weight;
    /**
     * Holds the LinkedHashMap of values for kind 0 and the user name String for kind 1, which is
     * why run casts it differently in each branch.
     */
    public final Serializable extraData;
    public final String extraText;

    /**
     * Sets kind 0 and stores the photo path in primaryText and the values map in extraData,
     * matching the casts in the first branch of run.
     */
    public AiAdviceRunnable(BloodLipidActivity bloodLipidActivity, String adviceKey, String tonguePhotoPath, String gender, int age, double height, double weight, LinkedHashMap values, String userName) {
        this.kind = 0;
        this.activity = bloodLipidActivity;
        this.adviceKey = adviceKey;
        this.primaryText = tonguePhotoPath;
        this.secondaryText = gender;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.extraData = values;
        this.extraText = userName;
    }

    /**
     * Sets kind 1 and stores the arguments in a different field order from the other constructor;
     * the default branch of run reads them back in this order.
     */
    public AiAdviceRunnable(HealthDetectorActivity healthDetectorActivity, String adviceKey, String userId, String tonguePhotoPath, String gender, int age, double height, double weight, String userName) {
        this.kind = 1;
        this.activity = healthDetectorActivity;
        this.adviceKey = adviceKey;
        this.primaryText = userId;
        this.secondaryText = tonguePhotoPath;
        this.extraText = gender;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.extraData = userName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                BloodLipidActivity bloodLipidActivity = (BloodLipidActivity) this.activity;
                String tonguePhotoPath = this.primaryText;
                String gender = this.secondaryText;
                LinkedHashMap values = (LinkedHashMap) this.extraData;
                String userName = this.extraText;
                try {
                    // The probe runs before any file or AI work. When f_2.a returns false for the
                    // state, the key gets a network-failure notice carrying f_2.b of that state,
                    // and no request is sent.
                    int networkState = AiAdviceProbe.checkNetwork(bloodLipidActivity.getApplicationContext());
                    if (!f_2.a(networkState)) {
                        Log.w("BloodLipidActivity", "网络预检未通过: ".concat(f_2.D(networkState)));
                        App.getInstance().notifyAiAdviceNetworkFailedForKey(this.adviceKey, f_2.b(networkState));
                        // Returning here still runs the finally block, so requestingAiAdvice is
                        // cleared on this early exit too.
                        return;
                    }
                    // Stays empty when no path was given or the file does not exist, and
                    // buildPrompt then receives it unchanged.
                    String tongueResult = "";
                    if (tonguePhotoPath != null && !tonguePhotoPath.isEmpty()) {
                        File file = new File(tonguePhotoPath);
                        if (file.exists()) {
                            Log.d("BloodLipidActivity", "开始分析舌象照片: ".concat(tonguePhotoPath));
                            tongueResult = bloodLipidActivity.recognizeTongue(file);
                            Log.d("BloodLipidActivity", "舌象分析结果: " + tongueResult);
                        }
                    }
                    String prompt = BloodLipidActivity.buildAiPrompt(gender, this.age, this.height, this.weight, values, tongueResult);
                    Log.d("BloodLipidActivity", "========== AI请求开始 ==========");
                    Log.d("BloodLipidActivity", "AI请求URL: " + BloodLipidActivity.appVersion);
                    Log.d("BloodLipidActivity", "AI请求体: " + prompt);
                    AiAdviceResult result = AiAdviceClient.requestAdvice(bloodLipidActivity.getApplicationContext(), prompt, 210000L, 200000L, 210000L, 1);
                    if (!result.isSuccess()) {
                        AiFailureReason reason = result.reason;
                        // Retry once with the shorter prompt, except for failures a shorter prompt cannot help
                        if (reason != AiFailureReason.TIMEOUT && reason != AiFailureReason.NO_NETWORK && reason != AiFailureReason.BIZ && reason != AiFailureReason.INVALID) {
                            String simplePrompt = BloodLipidActivity.buildSummaryPrompt(gender, this.age, this.height, this.weight, values);
                            Log.w("BloodLipidActivity", "完整 prompt 失败（" + reason + "），改用简化 prompt 重试一次");
                            try {
                                // Waits one second before the retry. An interrupt does not stop
                                // the retry, but the interrupt flag is set again so later blocking
                                // calls can still see it.
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            // The retry result replaces the first one, so the check below reports
                            // only the retry's reason, HTTP code and attempt count; the second
                            // long argument here is 60000 instead of 200000.
                            result = AiAdviceClient.requestAdvice(bloodLipidActivity.getApplicationContext(), simplePrompt, 210000L, 60000L, 210000L, 1);
                        }
                    }
                    if (!result.isSuccess()) {
                        Log.e("BloodLipidActivity", "血脂 AI 问诊失败: " + result.reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
                        // The text shown for the key comes from the reason's message field, not
                        // from the HTTP code that is only logged.
                        App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, result.reason.message);
                    } else {
                        String content = result.content;
                        // Content is published before the record lookup, so the advice reaches App
                        // even when no stored record exists to receive it.
                        App.getInstance().setAiAdviceContentForKey(this.adviceKey, content);
                        // Updates the newest existing record rather than creating one. The photo
                        // path is written only when one was given, so otherwise the record keeps
                        // whatever path it already had.
                        HealthTestRecord record = bloodLipidActivity.findCurrentRecord();
                        if (record != null) {
                            record.setAiAdvice(content);
                            if (tonguePhotoPath != null && !tonguePhotoPath.isEmpty()) {
                                record.setFacePhotoPath(tonguePhotoPath);
                            }
                            bloodLipidActivity.recordRepo.update(record);
                            Log.d("BloodLipidActivity", "AI 建议已保存到血脂记录: " + record.getId());
                            // Uploads only when a record was found and updated, always under the
                            // fixed category 血脂.
                            HealthReportUploader.uploadHealthRecord(bloodLipidActivity, record, userName, gender, this.age, this.height, this.weight, "血脂", tonguePhotoPath);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from analyzeTongue or the store update, ends in
                    // a generic failure notice; an exception thrown after the content was
                    // published sends that notice for the same key as well.
                    Log.e("BloodLipidActivity", "requestAiAdvice error", e);
                    App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, "AI 问诊获取失败，请重试");
                } finally {
                    // Cleared on every exit of this branch, including the probe return and
                    // exceptions, unlike the combined branch, which touches no such flag.
                    bloodLipidActivity.aiRequested = false;
                }
                return;
            }
            default: {
                HealthDetectorActivity healthDetectorActivity = (HealthDetectorActivity) this.activity;
                String userId = this.primaryText;
                String tonguePhotoPath = this.secondaryText;
                String gender = this.extraText;
                String userName = (String) this.extraData;
                // Declared outside the try because the second try below still needs the records,
                // values and result obtained in the first.
                ArrayList records;
                LinkedHashMap values;
                AiAdviceResult result;
                try {
                    int networkState = AiAdviceProbe.checkNetwork(healthDetectorActivity.getApplicationContext());
                    if (!f_2.a(networkState)) {
                        Log.w("CombinedAiAdvice", "网络预检未通过: ".concat(f_2.D(networkState)));
                        App.getInstance().notifyAiAdviceNetworkFailedForKey(this.adviceKey, f_2.b(networkState));
                        return;
                    }
                    records = CombinedAiAdvice.latestRecordsPerType(healthDetectorActivity, userId);
                    // Stops with a notice when the user has no records, before any tongue analysis
                    // or AI call is made.
                    if (records.isEmpty()) {
                        App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, "暂无可用的检测记录，请先完成检测");
                        return;
                    }
                    values = CombinedAiAdvice.recentRecordsByType(healthDetectorActivity, userId);
                    String tongueResult = "";
                    if (tonguePhotoPath != null && !tonguePhotoPath.isEmpty()) {
                        File file = new File(tonguePhotoPath);
                        if (file.exists()) {
                            Log.d("CombinedAiAdvice", "开始分析舌象照片: ".concat(tonguePhotoPath));
                            tongueResult = CombinedAiAdvice.recognizeTongueImage(file);
                            Log.d("CombinedAiAdvice", "舌象分析结果: " + tongueResult);
                        }
                    }
                    String prompt = CombinedAiAdvice.buildAdvicePrompt(gender, this.age, this.height, this.weight, values, tongueResult);
                    Log.d("CombinedAiAdvice", "========== 综合AI请求开始 ==========");
                    Log.d("CombinedAiAdvice", "AI请求URL: " + CombinedAiAdvice.apiBase);
                    Log.d("CombinedAiAdvice", "AI请求体: " + prompt);
                    // Unlike the lipid branch, this call passes 60000, 120000, 120000 and 2, and
                    // there is no simplified-prompt retry when it fails.
                    result = AiAdviceClient.requestAdvice(healthDetectorActivity.getApplicationContext(), prompt, 60000L, 120000L, 120000L, 2);
                } catch (Exception e) {
                    Log.e("CombinedAiAdvice", "综合AI问诊异常", e);
                    App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, "AI 问诊获取失败，请重试");
                    return;
                }
                // The exception that ends the first try returns before this point, so from here on
                // only a failure reported inside the result, or an error while saving, can produce
                // a notice.
                AiFailureReason reason = result.reason;
                try {
                    if (!result.isSuccess()) {
                        Log.e("CombinedAiAdvice", "综合AI问诊失败: " + reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
                        App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, reason.message);
                        return;
                    }
                    String content = result.content;
                    App.getInstance().setAiAdviceContentForKey(this.adviceKey, content);
                    // Builds a new record from the loaded records, values and advice and saves it
                    // through a fresh HealthRecordStore, instead of updating an existing record as
                    // the lipid branch does.
                    HealthTestRecord record = CombinedAiAdvice.buildCombinedRecord(healthDetectorActivity, userId, records, values, content, tonguePhotoPath);
                    if (record != null) {
                        new HealthRecordStore(healthDetectorActivity).save(record);
                        Log.d("CombinedAiAdvice", "综合问诊记录已保存: " + record.getId());
                        HealthReportUploader.uploadHealthRecord(healthDetectorActivity, record, userName, gender, this.age, this.height, this.weight, "综合体检", tonguePhotoPath);
                        return;
                    }
                    // A null record is treated as a failure even though the content was already
                    // published, so the key receives both the content and a failure notice.
                    App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, "AI 问诊获取失败，请重试");
                } catch (Exception e) {
                    Log.e("CombinedAiAdvice", "综合AI问诊异常", e);
                    App.getInstance().notifyAiAdviceFailedForKey(this.adviceKey, "AI 问诊获取失败，请重试");
                }
                return;
            }
        }
    }
}
