/*
 * Holds a customer requirement note for an order, filled through setters or by Gson with
 * raw_question mapped explicitly, and reduces it to one line for display.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

public class OrderNote {
    /** 类型 */
    private String type;
    /** 颜色/规格需求 */
    private List<String> colors;
    /** 说明文案 */
    private String note;
    /** 用户原话 */
    @com.google.gson.annotations.SerializedName("raw_question")
    private String rawQuestion;

    public final void setColors(ArrayList<String> colors) {
        this.colors = colors;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final void setRawQuestion(String rawQuestion) {
        this.rawQuestion = rawQuestion;
    }

    public final void setType(String type) {
        this.type = type;
    }

    /** 供界面展示的文案 */
    public final String getDisplayText() {
        // A non-empty note always wins. Otherwise colors are joined with "、", as ["红","蓝"]
        // becoming "颜色/规格需求：红、蓝". Failing that, the raw question is used, and an empty string is
        // returned last.
        if (colors != null && !colors.isEmpty()) {
            if (note != null && !note.isEmpty()) return note;
            return "颜色/规格需求：" + String.join("、", colors);
        }
        if (note != null && !note.isEmpty()) return note;
        if (rawQuestion != null && !rawQuestion.isEmpty()) return "需求：" + rawQuestion;
        return "";
    }
}
