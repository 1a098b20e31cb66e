/*
 * One row of the lipid result list: its label, the value text and the status word ("偏高", "偏低",
 * "正常", or null when the row has no status), which picks the value's colour.
 */
package com.pelverex.ai.service;

public final class ResultRow {
    public final String label;
    public final String value;
    public final String status;

    public ResultRow(String label, String value, String status) {
        this.label = label;
        this.value = value;
        this.status = status;
    }
}
