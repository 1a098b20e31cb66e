/*
 * Small HTML builders for the exported result page: escaping, inline Markdown (bold, italic,
 * code) and the flush of an open paragraph or list. The flush methods empty what they were given,
 * so the caller's builder and list can be reused for the next block.
 */
package com.pelverex.ai.service;

import java.util.List;

public final class HtmlExportHelper {
    private HtmlExportHelper() {
    }

    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /** 行内 Markdown：先转义，再处理 `code`、**粗体** 和 *斜体*。 */
    public static String inlineMarkdown(String text) {
        String html = escapeHtml(text);
        html = html.replaceAll("`([^`]+)`", "<code>$1</code>");
        html = html.replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>");
        html = html.replaceAll("(?<![*\\w])\\*([^*\\s][^*]*?)\\*(?![*\\w])", "<em>$1</em>");
        return html;
    }

    /** 输出并清空当前段落；段落为空时返回空串。 */
    public static String flushParagraph(StringBuilder paragraph) {
        if (paragraph.length() == 0) {
            return "";
        }
        String html = "<p>" + paragraph + "</p>\n";
        paragraph.setLength(0);
        return html;
    }

    /** 输出并清空当前列表（ul 或 ol）；没有列表类型或没有条目时返回空串。 */
    public static String flushList(String listType, List<String> items) {
        if (listType == null || items.isEmpty()) {
            items.clear();
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(listType).append(">\n");
        for (String item : items) {
            sb.append("<li>").append(item).append("</li>\n");
        }
        sb.append("</").append(listType).append(">\n");
        items.clear();
        return sb.toString();
    }
}
