/*
 * Runs one AI-advice request for a finished health test and reports the outcome through the App
 * singleton under a request key. run() dispatches on taskKind to one of four pipelines with the
 * same steps, each tied to one concrete activity type: network probe, optional tongue-photo
 * recognition, prompt building by the activity, the advice request, then publishing. On success
 * the advice is stored under the key, written onto the activity's current record and passed with
 * the test values to HealthReportUploader. Every failure notifies the key and stops that pipeline.
 * The shared state is the immutable fields plus the activity's recordId and record store.
 */
package com.pelverex.ai;

import android.util.Log;

import androidx.appcompat.app.BaseActivity;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.HealthTestRecord;
import app.speech.AiAdviceResult;
import com.pelverex.ai.service.AiAdviceClient;
import com.pelverex.ai.service.AiAdviceProbe;
import com.pelverex.ai.service.AiFailureReason;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HealthReportUploader;

import java.io.File;

/**
 * Requests AI advice for a health test in the background, publishes it under the request key
 * and saves it on the matching test record. {@link #taskKind} selects the activity type.
 */
public final class AiAdviceTask2 implements Runnable {
   /**
    * Picks the pipeline in run(): 0 is blood pressure, 1 is blood sugar, 2 is ketone/uric acid,
    * and any other value (negative or 3 and up) falls to the urine-analyzer branch.
    */
   public final int taskKind;
   /**
    * Held as the base type and cast in each branch, so it must be an instance of the activity
    * class that taskKind selects. The cast sits outside every try block, so a mismatch throws out
    * of run() and no notification is sent for the key.
    */
   public final BaseActivity activity;
   /**
    * Every notification and the published advice go to App under this key. It is the only link
    * between this task's result and whoever is waiting for it.
    */
   public final String requestKey;
   /**
    * May be null, empty or point to a missing file. In each of those cases recognition is skipped
    * and the photo path is still forwarded unchanged to the upload.
    */
   public final String tonguePhotoPath;
   public final String testDate;
   public final String testTime;
   /**
    * The score and both values are not read by the advice request. They are only passed through to
    * HealthReportUploader after a successful save.
    */
   public final int score;
   public final double primaryValue;
   public final double secondaryValue;

   /**
    * Only copies the arguments. No work starts until run() is called.
    */
   public AiAdviceTask2(BaseActivity activity, String requestKey, String tonguePhotoPath, String testDate, String testTime, int score, double primaryValue, double secondaryValue, int taskKind) {
      this.taskKind = taskKind;
      this.activity = activity;
      this.requestKey = requestKey;
      this.tonguePhotoPath = tonguePhotoPath;
      this.testDate = testDate;
      this.testTime = testTime;
      this.score = score;
      this.primaryValue = primaryValue;
      this.secondaryValue = secondaryValue;
   }

   /**
    * The taskKind 2 pipeline, split into its own method. It follows the same three stages as the
    * inline branches in run(). Each stage has its own catch, so the first failure sends exactly
    * one failure notification and returns.
    */
   private final void requestAiAdvice() {
      String key = this.requestKey;
      String date = this.testDate;
      String time = this.testTime;
      int testScore = this.score;
      double primary = this.primaryValue;
      double secondary = this.secondaryValue;
      // This static value of the activity is used only in the debug log below. The request itself
      // never receives it.
      String url = KetoneUricAcidActivity.baseUrl;
      KetoneUricAcidActivity activity = (KetoneUricAcidActivity) this.activity;

      try {
         // Stage one: if the probe's code is rejected, the key gets the network-specific
         // notification with a message derived from that code. An exception from the probe instead
         // takes the generic failure path.
         int networkCode = AiAdviceProbe.checkNetwork(activity.getApplicationContext());
         if (!f_2.a(networkCode)) {
            Log.w("KetoneUricAcidActivity", "网络预检未通过: ".concat(f_2.D(networkCode)));
            App.getInstance().notifyAiAdviceNetworkFailedForKey(key, f_2.b(networkCode));
            return;
         }
      } catch (Exception e) {
         Log.e("KetoneUricAcidActivity", "requestAiAdvice error", e);
         App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
         return;
      }

      // Stage two builds the prompt and performs the request. Any exception here, including one
      // from image recognition, aborts the whole request rather than just dropping the photo.
      String photoPath = this.tonguePhotoPath;
      AiAdviceResult result;
      try {
         File photo;
         String tongueAnalysis;
         // The File is created only after the null and empty checks pass, so new File is never
         // given a null path.
         if (photoPath != null && !photoPath.isEmpty() && (photo = new File(photoPath)).exists()) {
            Log.d("KetoneUricAcidActivity", "开始分析舌象照片: " + photoPath);
            tongueAnalysis = activity.recognizeImage(photo);
            Log.d("KetoneUricAcidActivity", "舌象分析结果: " + tongueAnalysis);
         } else {
            // With no usable photo the activity still builds a prompt, just with no tongue
            // analysis text in it.
            tongueAnalysis = "";
         }
         String prompt = activity.buildAiPrompt(tongueAnalysis);
         Log.d("KetoneUricAcidActivity", "========== AI请求开始 ==========");
         Log.d("KetoneUricAcidActivity", "AI请求URL: " + url);
         Log.d("KetoneUricAcidActivity", "AI请求体: " + prompt);
         // The timeout-like arguments and the final count are the same literals in all four
         // pipelines. A change here should be mirrored in the other three, or the test types will
         // behave differently.
         result = AiAdviceClient.requestAdvice(activity.getApplicationContext(), prompt, 60000L, 120000L, 120000L, 2);
      } catch (Exception e) {
         Log.e("KetoneUricAcidActivity", "requestAiAdvice error", e);
         App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
         return;
      }

      // Read before the success check. It is only used on the failure path, where its message is
      // what the user is shown.
      AiFailureReason reason = result.reason;
      try {
         // A request that returned normally but reports failure goes here. The log includes the
         // HTTP code and attempt count kept in the result.
         if (!result.isSuccess()) {
            Log.e("KetoneUricAcidActivity", "AI问诊失败: " + reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
            App.getInstance().notifyAiAdviceFailedForKey(key, reason.message);
            return;
         }
         String advice = result.content;
         // The advice is published by key before any record work. If the save or upload below then
         // throws, the catch also sends a failure for the same key, so a listener can see content
         // followed by a failure.
         App.getInstance().setAiAdviceContentForKey(key, advice);
         // recordId is read from the activity only after the request returns, so it reflects
         // whatever record the activity holds at that moment, not at construction.
         String recordId = activity.recordId;
         // A null recordId or an id the store cannot find skips the save and the upload silently.
         // The advice stays published under the key either way.
         if (recordId != null) {
            HealthTestRecord record = activity.recordStore.findById(recordId);
            if (record != null) {
               record.setAiAdvice(advice);
               activity.recordStore.update(record);
               Log.d("KetoneUricAcidActivity", "AI 建议已保存到记录: " + activity.recordId);
               // The upload runs only after the store update, so it always receives the record
               // already carrying the advice. The fixed label names the test type for this
               // pipeline.
               HealthReportUploader.uploadHealthRecord(activity, record, date, time, testScore, primary, secondary, "尿酸/血酮", photoPath);
            }
         }
      } catch (Exception e) {
         Log.e("KetoneUricAcidActivity", "requestAiAdvice error", e);
         App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
      }
   }

   @Override
   public final void run() {
      // Each branch below repeats the same three stages against a different activity class. They
      // differ only in the recognition and prompt method names, the log tag, the static value
      // logged as the URL, and the upload label.
      BaseActivity baseActivity = this.activity;
      String key = this.requestKey;
      switch (this.taskKind) {
      case 0: {
         String date = this.testDate;
         String time = this.testTime;
         int testScore = this.score;
         double primary = this.primaryValue;
         double secondary = this.secondaryValue;
         // Like the other branches, this activity's static value appears only in the debug log
         // line.
         String url = BloodPressureMelnovelActivity.productKey;
         BloodPressureMelnovelActivity activity = (BloodPressureMelnovelActivity) baseActivity;

         try {
            int networkCode = AiAdviceProbe.checkNetwork(activity.getApplicationContext());
            if (!f_2.a(networkCode)) {
               Log.w("BloodPressureMelnovelAct", "网络预检未通过: ".concat(f_2.D(networkCode)));
               App.getInstance().notifyAiAdviceNetworkFailedForKey(key, f_2.b(networkCode));
               return;
            }
         } catch (Exception e) {
            Log.e("BloodPressureMelnovelAct", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            return;
         }

         String photoPath = this.tonguePhotoPath;
         AiAdviceResult result;
         try {
            File photo;
            String tongueAnalysis;
            if (photoPath != null && !photoPath.isEmpty() && (photo = new File(photoPath)).exists()) {
               Log.d("BloodPressureMelnovelAct", "开始分析舌象照片: " + photoPath);
               // This branch calls recognizeTongueImage and buildAdvicePrompt on the
               // blood-pressure activity. The other branches use their own activity's method names
               // for the same two steps.
               tongueAnalysis = activity.recognizeTongueImage(photo);
               Log.d("BloodPressureMelnovelAct", "舌象分析结果: " + tongueAnalysis);
            } else {
               tongueAnalysis = "";
            }
            String prompt = activity.buildAdvicePrompt(tongueAnalysis);
            Log.d("BloodPressureMelnovelAct", "========== AI请求开始 ==========");
            Log.d("BloodPressureMelnovelAct", "AI请求URL: " + url);
            Log.d("BloodPressureMelnovelAct", "AI请求体: " + prompt);
            result = AiAdviceClient.requestAdvice(activity.getApplicationContext(), prompt, 60000L, 120000L, 120000L, 2);
         } catch (Exception e) {
            Log.e("BloodPressureMelnovelAct", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            return;
         }

         AiFailureReason reason = result.reason;
         try {
            if (!result.isSuccess()) {
               Log.e("BloodPressureMelnovelAct", "AI问诊失败: " + reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
               App.getInstance().notifyAiAdviceFailedForKey(key, reason.message);
               return;
            }
            String advice = result.content;
            // Same ordering as in requestAiAdvice: publish by key first, then persist and upload
            // only if the activity still has a findable record.
            App.getInstance().setAiAdviceContentForKey(key, advice);
            String recordId = activity.recordId;
            if (recordId != null) {
               HealthTestRecord record = activity.recordStore.findById(recordId);
               if (record != null) {
                  record.setAiAdvice(advice);
                  activity.recordStore.update(record);
                  Log.d("BloodPressureMelnovelAct", "AI 建议已保存到记录: " + activity.recordId);
                  // The label passed here marks the upload as a blood-pressure test.
                  HealthReportUploader.uploadHealthRecord(activity, record, date, time, testScore, primary, secondary, "血压", photoPath);
               }
            }
         } catch (Exception e) {
            Log.e("BloodPressureMelnovelAct", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
         }
         // Each case returns explicitly. Without these returns, control would fall into the next
         // case and run a second request with the wrong activity cast.
         return;
      }
      case 1: {
         String date = this.testDate;
         String time = this.testTime;
         int testScore = this.score;
         double primary = this.primaryValue;
         double secondary = this.secondaryValue;
         String url = BloodSugarActivity.serverKey;
         // A ClassCastException here means taskKind 1 was paired with an activity that is not a
         // BloodSugarActivity.
         BloodSugarActivity activity = (BloodSugarActivity) baseActivity;

         try {
            int networkCode = AiAdviceProbe.checkNetwork(activity.getApplicationContext());
            if (!f_2.a(networkCode)) {
               Log.w("BloodSugarActivity", "网络预检未通过: ".concat(f_2.D(networkCode)));
               App.getInstance().notifyAiAdviceNetworkFailedForKey(key, f_2.b(networkCode));
               return;
            }
         } catch (Exception e) {
            Log.e("BloodSugarActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            return;
         }

         String photoPath = this.tonguePhotoPath;
         AiAdviceResult result;
         try {
            File photo;
            String tongueAnalysis;
            if (photoPath != null && !photoPath.isEmpty() && (photo = new File(photoPath)).exists()) {
               Log.d("BloodSugarActivity", "开始分析舌象照片: " + photoPath);
               // The blood-sugar activity supplies recognizeTongue and buildPrompt. The
               // surrounding try treats their exceptions like a failed request.
               tongueAnalysis = activity.recognizeTongue(photo);
               Log.d("BloodSugarActivity", "舌象分析结果: " + tongueAnalysis);
            } else {
               tongueAnalysis = "";
            }
            String prompt = activity.buildPrompt(tongueAnalysis);
            Log.d("BloodSugarActivity", "========== AI请求开始 ==========");
            Log.d("BloodSugarActivity", "AI请求URL: " + url);
            Log.d("BloodSugarActivity", "AI请求体: " + prompt);
            result = AiAdviceClient.requestAdvice(activity.getApplicationContext(), prompt, 60000L, 120000L, 120000L, 2);
         } catch (Exception e) {
            Log.e("BloodSugarActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            return;
         }

         AiFailureReason reason = result.reason;
         try {
            if (!result.isSuccess()) {
               Log.e("BloodSugarActivity", "AI问诊失败: " + reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
               App.getInstance().notifyAiAdviceFailedForKey(key, reason.message);
               return;
            }
            String advice = result.content;
            App.getInstance().setAiAdviceContentForKey(key, advice);
            String recordId = activity.recordId;
            if (recordId != null) {
               HealthTestRecord record = activity.recordStore.findById(recordId);
               if (record != null) {
                  record.setAiAdvice(advice);
                  activity.recordStore.update(record);
                  Log.d("BloodSugarActivity", "AI 建议已保存到记录: " + activity.recordId);
                  // The upload label marks this record as a blood-sugar test.
                  HealthReportUploader.uploadHealthRecord(activity, record, date, time, testScore, primary, secondary, "血糖", photoPath);
               }
            }
         } catch (Exception e) {
            Log.e("BloodSugarActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
         }
         return;
      }
      // Ketone/uric acid delegates to the private method instead of an inline block. It behaves
      // the same as the other branches.
      case 2:
         requestAiAdvice();
         return;
      // Any taskKind not matched above ends up here, so an unexpected value is cast to
      // UrineAnalyzerActivity and fails at the cast unless the activity really is one.
      default: {
         String date = this.testDate;
         String time = this.testTime;
         int testScore = this.score;
         double primary = this.primaryValue;
         double secondary = this.secondaryValue;
         String url = UrineAnalyzerActivity.baseUrl;
         UrineAnalyzerActivity activity = (UrineAnalyzerActivity) baseActivity;

         try {
            int networkCode = AiAdviceProbe.checkNetwork(activity.getApplicationContext());
            if (!f_2.a(networkCode)) {
               Log.w("UrineAnalyzerActivity", "网络预检未通过: ".concat(f_2.D(networkCode)));
               App.getInstance().notifyAiAdviceNetworkFailedForKey(key, f_2.b(networkCode));
               return;
            }
         } catch (Exception e) {
            Log.e("UrineAnalyzerActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            return;
         }

         String photoPath = this.tonguePhotoPath;
         AiAdviceResult result;
         try {
            File photo;
            String tongueAnalysis;
            if (photoPath != null && !photoPath.isEmpty() && (photo = new File(photoPath)).exists()) {
               Log.d("UrineAnalyzerActivity", "开始分析舌象照片: " + photoPath);
               tongueAnalysis = activity.recognizeImage(photo);
               Log.d("UrineAnalyzerActivity", "舌象分析结果: " + tongueAnalysis);
            } else {
               tongueAnalysis = "";
            }
            String prompt = activity.buildAiPrompt(tongueAnalysis);
            Log.d("UrineAnalyzerActivity", "========== AI请求开始 ==========");
            Log.d("UrineAnalyzerActivity", "AI请求URL: " + url);
            Log.d("UrineAnalyzerActivity", "AI请求体: " + prompt);
            result = AiAdviceClient.requestAdvice(activity.getApplicationContext(), prompt, 60000L, 120000L, 120000L, 2);
         } catch (Exception e) {
            Log.e("UrineAnalyzerActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
            return;
         }

         AiFailureReason reason = result.reason;
         try {
            if (!result.isSuccess()) {
               Log.e("UrineAnalyzerActivity", "AI问诊失败: " + reason + " (http=" + result.httpCode + ", attempts=" + result.attempts + ")");
               App.getInstance().notifyAiAdviceFailedForKey(key, reason.message);
               return;
            }
            String advice = result.content;
            App.getInstance().setAiAdviceContentForKey(key, advice);
            String recordId = activity.recordId;
            if (recordId != null) {
               // This activity names its store healthRecordStore rather than recordStore. It is
               // used the same way: look up by id, set the advice, then update.
               HealthTestRecord record = activity.healthRecordStore.findById(recordId);
               if (record != null) {
                  record.setAiAdvice(advice);
                  activity.healthRecordStore.update(record);
                  Log.d("UrineAnalyzerActivity", "AI 建议已保存到记录: " + activity.recordId);
                  // The upload label marks this record as a urine-analysis test.
                  HealthReportUploader.uploadHealthRecord(activity, record, date, time, testScore, primary, secondary, "尿液分析", photoPath);
               }
            }
         } catch (Exception e) {
            Log.e("UrineAnalyzerActivity", "requestAiAdvice error", e);
            App.getInstance().notifyAiAdviceFailedForKey(key, "AI 问诊获取失败，请重试");
         }
         // The task is finished once any branch returns. Nothing retries or reschedules it, beyond
         // whatever AiAdviceClient does internally with its count argument.
         return;
      }
      }
   }
}
