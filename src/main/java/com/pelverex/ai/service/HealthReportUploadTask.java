/*
 * Sends one health test report to the remote report endpoint as a JSON POST, but only when a user
 * is logged in. HealthReportUploader builds the task from fields it has already taken out of a
 * record, then starts it on a new thread. run reads the login state from the "user_prefs"
 * preferences through a MultiRoleCallback helper, builds the body and adds the global itsid query
 * parameter when one exists. It then sends the request with the uploader's shared HTTP client.
 * Every outcome, including a missing login, ends in a log line only: nothing is returned, retried
 * or reported to the caller.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 检测报告的网络上传任务
 */
public final class HealthReportUploadTask implements Runnable {
    /**
     * Fixed snapshot of the report values taken at construction, so the upload reads set data even
     * though it runs later on another thread.
     */
    public final Context context;
    public final String personName;
    public final String personGender;
    public final int personAge;
    public final double personHeight;
    public final double personWeight;
    public final String deviceType;
    public final String deviceTypeName;
    public final String testData;
    public final String aiReport;
    public final String remark;
    public final String facePhotoUrl;
    public final String reportTime;

    public HealthReportUploadTask(Context context, String personName, String personGender,
                                  int personAge, double personHeight, double personWeight,
                                  String deviceType, String deviceTypeName,
                                  String testData, String aiReport, String remark,
                                  String facePhotoUrl, String reportTime) {
        this.context = context;
        this.personName = personName;
        this.personGender = personGender;
        this.personAge = personAge;
        this.personHeight = personHeight;
        this.personWeight = personWeight;
        this.deviceType = deviceType;
        this.deviceTypeName = deviceTypeName;
        this.testData = testData;
        this.aiReport = aiReport;
        this.remark = remark;
        this.facePhotoUrl = facePhotoUrl;
        this.reportTime = reportTime;
    }

    @Override
    public void run() {
        try {
            MultiRoleCallback helper = new MultiRoleCallback(3);
            SharedPreferences prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            helper.target = prefs;
            boolean loggedIn = prefs.getBoolean("is_logged_in", false);
            // A username is taken only when the is_logged_in flag is true and the helper returns a
            // user. Otherwise it is the empty string, which the next check treats like a null
            // username, so the task ends without sending a request.
            String username = (loggedIn && helper.loadLoggedInUser() != null)
                    ? helper.loadLoggedInUser().getName()
                    : "";
            if (username == null || username.isEmpty()) {
                Log.w("HealthReportUpload", "用户未登录，跳过上传");
                return;
            }

            // 构建JSON请求体
            JSONObject json = new JSONObject();
            json.put("username", username);
            // Nullable text fields are sent as empty strings, so their keys are always present.
            // device_type and device_type_name are put as given, and JSONObject.put removes a key
            // whose value is null.
            json.put("person_name", personName != null ? personName : "");
            json.put("person_gender", personGender != null ? personGender : "");
            // The numbers are stored as JSON numbers. JSONObject.put rejects a NaN or infinite
            // double with a JSONException, which the outer catch logs, and the upload is
            // abandoned.
            json.put("person_age", personAge);
            json.put("person_height", personHeight);
            json.put("person_weight", personWeight);
            json.put("device_type", deviceType);
            json.put("device_type_name", deviceTypeName);
            json.put("test_data", testData != null ? testData : "");
            json.put("ai_report", aiReport != null ? aiReport : "");
            json.put("remark", remark != null ? remark : "");
            json.put("face_photo_url", facePhotoUrl != null ? facePhotoUrl : "");
            json.put("report_time", reportTime != null ? reportTime : "");
            String requestBody = json.toString();

            // 从 App 全局获取 itsid，拼接到URL参数中
            String itsid = App.getInstance().getItsid();
            String urlWithParams;
            // itsid is appended only when it is non-null and non-empty; otherwise the same query
            // string is sent without it.
            if (itsid != null && !itsid.isEmpty()) {
                urlWithParams = "https://www.service.example/jy/go/phone.aspx?ituid=116&mbid=11645&itsid=" + itsid;
            } else {
                urlWithParams = "https://www.service.example/jy/go/phone.aspx?ituid=116&mbid=11645";
            }

            // ===== 发起 POST 请求 =====
            Log.d("HealthReportUpload", "========== 上传 mbid=11645 ==========");
            Log.d("HealthReportUpload", "URL: " + urlWithParams);
            Log.d("HealthReportUpload", "Body 长度: " + requestBody.length());

            RequestBody body = RequestBody.create(HealthReportUploader.JSON_MEDIA_TYPE, requestBody);
            Request request = new Request.Builder()
                    .url(urlWithParams)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Origin", "https://www.service.example")
                    .header("Referer", "https://www.service.example/")
                    .post(body)
                    .build();

            // execute is synchronous and blocks this thread until a response arrives or a timeout
            // from HTTP_CLIENT fires, which is why the task runs on its own thread.
            Response response = HealthReportUploader.HTTP_CLIENT.newCall(request).execute();
            // string() reads the whole body into memory so it can be logged with the status code.
            String responseBody = response.body() != null ? response.body().string() : "";
            Log.d("HealthReportUpload", "11645 响应: code=" + response.code() + ", body=" + responseBody);

            // isSuccessful covers codes 200 to 299. Any other code is only logged as a failure.
            if (response.isSuccessful()) {
                Log.d("HealthReportUpload", "上传完成");
            } else {
                Log.e("HealthReportUpload", "上传失败: HTTP " + response.code());
            }
        } catch (Exception e) {
            Log.e("HealthReportUpload", "上传异常: " + e.getMessage(), e);
        }
    }
}
