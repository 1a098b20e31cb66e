/*
 * Public-field holder for one health test indicator, with no logic. Numbers default to 0, strings
 * to null, and discrete to false until the caller assigns them.
 */
package com.pelverex.ai.model;

/**
 * AI 健康测试指标数据结构
 */
public class HealthMetric {
    public String category;
    public String name;
    public double value;
    public String valueText;
    public String unit;
    public double lo;
    public double hi;
    public double idealLo;
    public double idealHi;
    public String ref;
    public int score;
    public String status;
    public boolean discrete;
}
