/*
 * Health test report with an overall score, per-category scores and metrics. Both lists start
 * empty rather than null, and CategoryScore is a plain pair of name and score.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

/**
 * AI 健康测试报告数据结构
 */
public class HealthReport {
    public int overallScore;
    public List<CategoryScore> categories = new ArrayList<>();
    public List<HealthMetric> metrics = new ArrayList<>();

    public static class CategoryScore {
        public String name;
        public int score;

        public CategoryScore() {}
        // 参数未使用
        public CategoryScore(int ignored) {
        }
    }
}
