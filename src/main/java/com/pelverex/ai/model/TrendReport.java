/*
 * Holds chart data as public lists: dates, one score per entry, and named metrics that each carry
 * a unit and string values. Nothing here keeps these lists the same length.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

public class TrendReport {
    public List<String> dates = new ArrayList<>();
    public List<TrendMetric> metrics = new ArrayList<>();
    public List<Integer> scores = new ArrayList<>();

    public static class TrendMetric {
        public String name;
        public String unit;
        public List<String> vals = new ArrayList<>();
    }
}
