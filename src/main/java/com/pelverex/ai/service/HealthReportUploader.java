/*
 * Turns a HealthTestRecord plus person details into a HealthReportUploadTask, runs it on a new
 * background thread and returns at once. The task uses the shared media type and OkHttpClient
 * declared here for every upload, so all uploads share one client's connection pool and timeouts.
 */
package com.pelverex.ai.service;

import android.content.Context;

import com.pelverex.ai.model.HealthTestRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * 检测报告上传工具类
 *
 * 上传目标: phone.aspx (ituid=116, mbid=11645)
 * 需要登录
 */
public abstract class HealthReportUploader {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    /**
     * Allows 15 s to connect and 30 s each for reading and writing. A timeout surfaces as an
     * exception inside the task and is only logged.
     */
    public static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void uploadHealthRecord(Context context,
                                           HealthTestRecord record,
                                           String personName,
                                           String personGender,
                                           int personAge,
                                           double personHeight,
                                           double personWeight,
                                           String deviceTypeName,
                                           String facePhotoUrl) {
        // 格式化 reportTime
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String reportTime = sdf.format(new Date(record.getTestTime()));

        // 提取字段
        String deviceType = record.getTestType();
        String testData = record.getResultsJson();
        String aiReport = record.getAiAdvice();
        String remark = record.getRemark();

        // Starts one new thread per call, with no queue or limit. The caller never learns whether
        // the upload succeeded.
        new Thread(new HealthReportUploadTask(context, personName, personGender, personAge,
                personHeight, personWeight, deviceType, deviceTypeName,
                testData, aiReport, remark, facePhotoUrl, reportTime)
        ).start();
    }
}
