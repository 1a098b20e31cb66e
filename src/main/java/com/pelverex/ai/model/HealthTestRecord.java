/*
 * Plain bean for one health test run: which person, which test type, when, a face photo path, and
 * the results, report and trend kept as raw JSON text, plus advice and a remark. Nothing is parsed
 * or checked here, so writing and reading the JSON is left to callers. Every field starts as null
 * or 0.
 */
package com.pelverex.ai.model;

/**
 * AI 健康测试记录实体
 */
public class HealthTestRecord {
    /**
     * id and personId are plain strings and nothing here generates them, so the code that creates
     * a record must assign both.
     */
    private String id;
    private String personId;
    private String testType;
    private String testTypeName;
    private long testTime;
    /**
     * Only the path string is stored; the file is never opened or checked for existence.
     */
    private String facePhotoPath;
    /**
     * These three hold JSON as unparsed text, so an invalid string is stored without error.
     */
    private String resultsJson;
    private String reportJson;
    private String trendJson;
    private String aiAdvice;
    private String remark;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPersonId() { return personId; }
    public void setPersonId(String personId) { this.personId = personId; }
    public String getTestType() { return testType; }
    public void setTestType(String testType) { this.testType = testType; }
    public String getTestTypeName() { return testTypeName; }
    public void setTestTypeName(String testTypeName) { this.testTypeName = testTypeName; }
    public long getTestTime() { return testTime; }
    public void setTestTime(long testTime) { this.testTime = testTime; }
    public String getFacePhotoPath() { return facePhotoPath; }
    public void setFacePhotoPath(String facePhotoPath) { this.facePhotoPath = facePhotoPath; }
    public String getResultsJson() { return resultsJson; }
    public void setResultsJson(String resultsJson) { this.resultsJson = resultsJson; }
    public String getReportJson() { return reportJson; }
    public void setReportJson(String reportJson) { this.reportJson = reportJson; }
    public String getTrendJson() { return trendJson; }
    public void setTrendJson(String trendJson) { this.trendJson = trendJson; }
    public String getAiAdvice() { return aiAdvice; }
    public void setAiAdvice(String aiAdvice) { this.aiAdvice = aiAdvice; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
}
