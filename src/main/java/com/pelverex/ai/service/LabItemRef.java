/*
 * Reference of one lab indicator (blood lipids): display name, short name, the aliases a report
 * may use, unit, normal range and its text; lowerBoundOnly when only a minimum applies.
 */
package com.pelverex.ai.service;

public final class LabItemRef {
    public final String name;
    public final String code;
    public final String[] aliases;
    public final String unit;
    public final double min;
    public final double max;
    public final String rangeText;
    public final boolean lowerBoundOnly;

    public LabItemRef(String name, String code, String[] aliases, String unit, double min, double max,
                      String rangeText, boolean lowerBoundOnly) {
        this.name = name;
        this.code = code;
        this.aliases = aliases;
        this.unit = unit;
        this.min = min;
        this.max = max;
        this.rangeText = rangeText;
        this.lowerBoundOnly = lowerBoundOnly;
    }
}
