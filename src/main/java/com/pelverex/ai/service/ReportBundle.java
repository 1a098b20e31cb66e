/*
 * Holds a report's title, summary and list of text items; the list passed in is stored as it is,
 * not copied.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;

/**
 * 报告数据包，包含标题、内容列表和摘要
 */
public final class ReportBundle {
    public final String title;
    public final ArrayList<String> items;
    public final String summary;

    public ReportBundle(String title, String summary, ArrayList<String> items) {
        this.title = title;
        this.items = items;
        this.summary = summary;
    }
}
