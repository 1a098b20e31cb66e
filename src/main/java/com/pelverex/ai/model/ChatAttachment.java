package com.pelverex.ai.model;

import com.baidu.mapapi.map.f_2;
import com.google.gson.annotations.SerializedName;

/**
 * 客服聊天消息附件
 */
public class ChatAttachment {

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_DOC = "doc";
    public static final String TYPE_FILE = "file";

    private String type;
    private String keyvalue;
    private String name;
    private String url;
    private String ext;

    @SerializedName("manual_url")
    private String manualUrl;

    public String getKeyvalue() { return keyvalue; }
    public String getManualUrl() { return manualUrl; }
    public String getName() { return name; }
    public String getType() { return type; }

    /** 链接起始标记，用于拆分粘连在一起的多条链接 */
    private static final java.util.regex.Pattern URL_START =
            java.util.regex.Pattern.compile("https?://");

    /** 从可能粘连多条链接的 url 字段中取出单条链接，有 ext 时优先取扩展名匹配的一条 */
    public String extractUrl() {
        String u = url;
        String preferExt = ext;
        // A null or empty url is returned as is, so null stays null.
        if (u == null || u.isEmpty()) return url;
        // 多条 URL 粘在一起时，拆分后按 ext 选匹配项
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.regex.Matcher m = URL_START.matcher(u);
        int last = -1;
        while (m.find()) {
            if (last >= 0) {
                parts.add(u.substring(last, m.start()));
            }
            last = m.start();
        }
        if (last >= 0) parts.add(u.substring(last));
        // With no "http" prefix at all, the whole string is treated as the single piece.
        if (parts.isEmpty()) parts.add(u);
        u = (String) f_2.g(1, parts);
        u = trimUrlToken(u);
        if (preferExt != null && !preferExt.isEmpty()) {
            String suffix = "." + preferExt.toLowerCase(java.util.Locale.US);
            for (String p : parts) {
                String pt = trimUrlToken(p);
                if (pt.toLowerCase(java.util.Locale.US).endsWith(suffix)) return pt;
            }
        }
        return u;
    }

    /** 截断到第一个非可见 ASCII 字符，并去掉末尾的标点 */
    public static String trimUrlToken(String s) {
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x21 || c > 0x7e) {
                end = i;
                break;
            }
        }
        String trimmed = s.substring(0, end);
        while (trimmed.length() > 0) {
            char last = trimmed.charAt(trimmed.length() - 1);
            if (".,;:".indexOf(last) >= 0) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            } else {
                break;
            }
        }
        return trimmed;
    }

    /**
     * A keyvalue counts only when it is non-null and non-empty.
     */
    public boolean hasKeyvalue() {
        return keyvalue != null && !keyvalue.isEmpty();
    }

    public boolean hasManualUrl() {
        return manualUrl != null && !manualUrl.isEmpty();
    }

    public void setExt(String ext) { this.ext = ext; }

    public void setKeyvalue(String keyvalue) { this.keyvalue = keyvalue; }

    public void setManualUrl(String manualUrl) { this.manualUrl = manualUrl; }

    public void setName(String name) { this.name = name; }

    public void setType(String type) { this.type = type; }

    public void setUrl(String url) { this.url = url; }
}
