/*
 * Sends a chat history to a chat-completions endpoint and turns the model's reply into a
 * three-element array: English reply, its Chinese translation, and a Chinese translation of the
 * user's last message. requestChatReply builds the request with a system prompt asking for EN, ZH
 * and USER_ZH lines, posts it with HttpURLConnection, and reads choices[0].message.content. It
 * then tries parseLabeledReply, parseJsonReply and parsePlainReply in that order, the first two
 * returning null to pass control on. Any failure is rethrown unchanged through sneakyThrow.
 */
package com.pelverex.ai.service;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelverex.ai.util.RemoteAiConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AiChatClient {
    /**
     * Matches a label, case-insensitive and on a word boundary, then optional spaces, asterisks or
     * underscores and an ASCII or full-width colon; "**EN**:" and "user zh：" both match, while ZH
     * inside USER_ZH does not match alone because the underscore leaves no boundary.
     */
    public static final Pattern speakerLabelPattern =
            Pattern.compile("(?i)\\b(USER[_ ]?ZH|ZH|EN)[\\s*_]*[:：]");

    /**
     * 把某个标签后的文本追加到对应槽位：EN=0，ZH=1，其余(USER_ZH)=2。
     */
    public static void appendSegment(String label, String text, String[] segments) {
        // Any label other than EN or ZH, such as USER_ZH or USERZH, lands in slot 2.
        int idx = "EN".equals(label) ? 0 : ("ZH".equals(label) ? 1 : 2);
        // Strips leading and trailing whitespace and asterisks, so "** Hi **" becomes "Hi"; text
        // made only of such characters is skipped.
        String val = text == null ? "" : text.replaceAll("^[\\s*]+", "").replaceAll("[\\s*]+$", "");
        if (val.isEmpty()) return;
        // A repeated label joins its texts with one space instead of replacing the first.
        segments[idx] = segments[idx] == null ? val : segments[idx] + " " + val;
    }

    /** 按顺序返回第一个非空字段值，都为空时返回空串。 */
    public static String firstNonEmpty(JSONObject obj, String... keys) {
        for (String k : keys) {
            // The "" default means a missing key counts as empty, and whitespace-only values are
            // skipped.
            String v = obj.optString(k, "").trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    public static String[] parseJsonReply(String raw) {
        // Takes the span from the first '{' to the last '}', so prose or fences around the object
        // are ignored.
        int startIdx = raw.indexOf('{');
        int endIdx = raw.lastIndexOf('}');
        if (startIdx >= 0 && endIdx > startIdx) {
            try {
                JSONObject obj = new JSONObject(raw.substring(startIdx, endIdx + 1));
                // JSON 字段名大小写宽容。
                String primaryResponseKey = firstNonEmpty(obj, "en", "EN", "En");
                // No English reply means this form failed and the caller falls through; missing zh
                // or user_zh values become "".
                if (primaryResponseKey.isEmpty()) return null;
                String secondaryResponseKey = firstNonEmpty(obj, "zh", "ZH", "Zh");
                String userTranslation = firstNonEmpty(obj, "user_zh", "USER_ZH", "userZh", "UserZh");
                return new String[]{primaryResponseKey, secondaryResponseKey, userTranslation};
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    public static String[] parseLabeledReply(String raw) {
        Matcher matcher = speakerLabelPattern.matcher(raw);
        String[] segments = new String[3];
        boolean hasLabel = false;
        String currentLabel = null;
        int contentStart = -1;
        // Each new label closes the previous one: the text between them goes to the previous
        // label, and text before the first label is dropped.
        while (matcher.find()) {
            if (currentLabel != null) {
                appendSegment(currentLabel, raw.substring(contentStart, matcher.start()), segments);
            }
            // Normalizes "user zh" to "USER_ZH" so case and spacing do not change the slot.
            currentLabel = matcher.group(1).toUpperCase(Locale.ROOT).replace(" ", "_");
            contentStart = matcher.end();
            hasLabel = true;
        }
        if (!hasLabel) return null;
        // The last label takes everything to the end. Example: "EN: Hi! ZH: 你好 USER_ZH: 我好" gives
        // ["Hi!", "你好", "我好"].
        appendSegment(currentLabel, raw.substring(contentStart), segments);
        String englishReply = segments[0] == null ? "" : segments[0].trim();
        // Labels without an English part do not count as this format, so the caller tries JSON
        // next.
        if (englishReply.isEmpty()) return null;
        return new String[]{englishReply,
                segments[1] == null ? "" : segments[1],
                segments[2] == null ? "" : segments[2]};
    }

    public static String[] parsePlainReply(String raw) {
        // 纯文本兜底：第一行为英文回复；第二行含汉字时视为译文，第三行含汉字时视为用户输入译文；
        // 否则把所有行拼成一条英文回复。
        List<String> lines = new ArrayList<>();
        for (String l : raw.split("\r?\n")) {
            l = l.trim();
            if (!l.isEmpty()) lines.add(l);
        }
        // Empty or blank input yields three empty strings, never null.
        if (lines.isEmpty()) return new String[]{"", "", ""};
        String englishReply = lines.get(0);
        String chineseReply = "";
        String userTranslation = "";
        // A second line with any Han character marks the translated form; "Hi there" then "你好"
        // with no Han third line gives ["Hi there", "你好", ""].
        if (lines.size() > 1 && lines.get(1).codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
            chineseReply = lines.get(1);
            userTranslation = lines.size() > 2 && lines.get(2).codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
                    ? lines.get(2) : "";
        } else if (lines.size() > 1) {
            // With no Han in line two, all lines are joined with spaces, so "Hi" and "How are
            // you?" become "Hi How are you?".
            StringBuilder sb = new StringBuilder(englishReply);
            for (int i = 1; i < lines.size(); i++) sb.append(' ').append(lines.get(i));
            englishReply = sb.toString();
        }
        return new String[]{englishReply, chineseReply, userTranslation};
    }

    public static String[] requestChatReply(ArrayList<String> messages) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("model", RemoteAiConfig.getConfig("ark_text_model", "doubao-seed-2-0-mini-260428"));
            payload.put("temperature", 0.7);
            payload.put("max_tokens", 200);
            JSONArray arr = new JSONArray();
            arr.put(new JSONObject().put("role", "system").put("content",
                    "You are a friendly English conversation partner for a Chinese learner. "
                    + "Reply in at most TWO short sentences (max 25 words) with simple everyday English, "
                    + "and always end with one short follow-up question. "
                    + "Output EXACTLY three lines with these labels, no other text, no JSON:\n"
                    + "EN: <your English reply>\n"
                    + "ZH: <Chinese translation of your reply>\n"
                    + "USER_ZH: <Chinese translation of the user's last message>\n"
                    + "Example:\nEN: That sounds fun! What did you do at the park?\n"
                    + "ZH: 听起来很有趣！你在公园做了什么？\nUSER_ZH: 我和朋友去公园散步了。"));
            for (String msg : messages) {
                // 内部格式为 "user:xxx"/"assistant:xxx"，取冒号后的内容作为消息正文
                String role = msg.startsWith("user:") ? "user" : "assistant";
                // Any entry not starting with "user:" is sent as assistant; without a colon
                // indexOf is -1 and the whole string is kept.
                String content = msg.substring(msg.indexOf(':') + 1).trim();
                arr.put(new JSONObject().put("role", role).put("content", content));
            }
            payload.put("messages", arr);

            HttpURLConnection conn = null;
            String content;
            try {
                URL url = new URL(RemoteAiConfig.getArkBaseUrl() + "/api/v3/chat/completions");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer YOUR_ARK_API_KEY");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // The body is read for both outcomes; the status check that throws comes after it.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder body = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) body.append(line);
                }
                if (code < 200 || code >= 300) {
                    throw new IllegalStateException("对话服务返回 " + code);
                }
                JSONArray choices = new JSONObject(body.toString()).optJSONArray("choices");
                if (choices == null || choices.length() == 0) throw new IllegalStateException("对话返回为空");
                content = choices.getJSONObject(0).optJSONObject("message").optString("content", "").trim();
                if (content.isEmpty()) throw new IllegalStateException("对话内容为空");
                // Removes every backtick in the reply, not just the fence markers, before the
                // parsers see it.
                if (content.startsWith("```")) content = content.replace("`", "").trim();
            } finally {
                if (conn != null) conn.disconnect();
            }
            // 先试 speaker 标签格式，再试 JSON，不行再按纯文本兜底
            String[] labeled = parseLabeledReply(content);
            if (labeled != null) return labeled;
            String[] parsed = parseJsonReply(content);
            if (parsed != null) return parsed;
            if (content.startsWith("{")) {
                // 以 "{" 开头但无法解析出 EN 字段时提示重说
                return new String[]{"(AI 返回格式异常，请再说一次)", "", ""};
            }
            return parsePlainReply(content);
        } catch (Throwable t) {
            // Catches Throwable, including the IllegalStateExceptions above, and rethrows it as
            // is; the leading throw only satisfies the compiler, since sneakyThrow never returns.
            throw AiChatClient.<RuntimeException>sneakyThrow(t);
        }
    }

    /** 原样抛出任意异常（含受检异常），无需在签名中声明。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown without
        // wrapping; at the call site T is inferred as RuntimeException.
        throw (T) thrown;
    }
}
