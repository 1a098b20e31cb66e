/*
 * Background AI-advice request of BloodPressureActivity. It probes the network, reads the tongue
 * photo when there is one, builds the prompt from the readings it was given, asks the advice
 * service and files the outcome in App under the request key; the screen's advice panel is then
 * refreshed on the UI thread. The readings and person fields are a snapshot taken when the request
 * was started.
 */
package com.pelverex.ai;

import android.util.Log;

import com.baidu.mapapi.map.f_2;
import app.speech.AiAdviceResult;
import com.pelverex.ai.service.AiAdviceClient;
import com.pelverex.ai.service.AiAdviceProbe;
import com.pelverex.ai.service.AiFailureReason;
import com.pelverex.ai.service.App;

import java.io.File;

/**
 * run executes on whatever thread calls it, and the advice request returns its result directly, so
 * that thread waits through the probe, the tongue recognition and the request.
 */
public final class AdviceRequestTask implements Runnable {
    public final BloodPressureActivity activity;
    public final String requestKey;
    public final String tonguePhotoPath;
    public final int systolic;
    public final int diastolic;
    public final int pulse;
    public final String personName;
    public final String personGender;
    public final int personAge;
    public final double personHeight;
    public final double personWeight;

    public AdviceRequestTask(BloodPressureActivity activity, String requestKey, String tonguePhotoPath, int systolic, int diastolic, int pulse,
                             String personName, String personGender, int personAge, double personHeight, double personWeight) {
        this.activity = activity;
        this.requestKey = requestKey;
        this.tonguePhotoPath = tonguePhotoPath;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.personName = personName;
        this.personGender = personGender;
        this.personAge = personAge;
        this.personHeight = personHeight;
        this.personWeight = personWeight;
    }

    @Override
    public final void run() {
        // The key is read once into a local, so the catch block files its failure under the same
        // key as the other branches.
        String key = this.requestKey;
        try {
            // 网络预检
            int networkCode = AiAdviceProbe.checkNetwork(activity.getApplicationContext());
            // A probe code that fails this check stops the run before any photo is read or prompt
            // sent; the failure is filed and the panel is reset with empty advice.
            if (!f_2.a(networkCode)) {
                Log.w("BloodPressureActivity", "网络预检未通过: ".concat(f_2.D(networkCode)));
                App.getInstance().notifyAiAdviceNetworkFailedForKey(key, f_2.b(networkCode));
                finish("");
                return;
            }
            // 有舌象照片时先识别舌象
            String tongueDesc = "";
            String photoPath = this.tonguePhotoPath;
            File photo;
            // The photo is read only when the path is non-empty and the file exists; otherwise
            // tongueDesc stays empty and the prompt is built without it.
            if (photoPath != null && !photoPath.isEmpty() && (photo = new File(photoPath)).exists()) {
                tongueDesc = activity.recognizeTongue(photo);
            }
            String prompt = activity.buildAdvicePrompt(systolic, diastolic, pulse, tongueDesc);
            AiAdviceResult result = AiAdviceClient.requestAdvice(activity.getApplicationContext(), prompt, 60000L, 120000L, 120000L, 2);
            // A failed result files the reason's message and logs the HTTP code and attempt count;
            // as on the network branch, the panel gets an empty string.
            if (!result.isSuccess()) {
                AiFailureReason reason = result.reason;
                Log.e("BloodPressureActivity", "AI问诊失败: " + reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
                App.getInstance().notifyAiAdviceFailedForKey(key, reason.message);
                finish("");
                return;
            }
            String advice = result.content;
            // The content is stored in App before the refresh is posted, so it is already filed
            // when the UI thread runs the refresh.
            App.getInstance().setAiAdviceContentForKey(key, advice);
            finish(advice);
        } catch (Exception e) {
            Log.e("BloodPressureActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            finish("");
        }
    }

    /** 在 UI 线程结束加载状态并刷新建议区 */
    private void finish(String advice) {
        // Both fields are written only inside the posted task, so the loading flag and result
        // change on the UI thread just before refreshAdviceView reads them.
        activity.runOnUiThread(() -> {
            activity.adviceLoading = false;
            activity.adviceResult = advice == null ? "" : advice;
            activity.refreshAdviceView();
        });
    }
}
