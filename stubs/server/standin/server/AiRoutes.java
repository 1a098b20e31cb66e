/*
 * Stand-in server (stubs/server), not the app's code: the AI and media services (chat completions, image recognition, advice, mind map, music, transcription, conversion, share, speech model files).
 * No model runs here: each reply is computed from the request in the format its caller parses
 * (a chat reply built from the last message, an image described by its format and size, a
 * transcript cut from the audio's length, a mind-map PNG drawn from the posted JSON, a silent MP3
 * as long as the SBC audio posted, small model files).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AiRoutes {
    static final String ARK = "ark.cn-beijing.volces.com";
    /** spring2 (image, music, transcription) and the share pages; www.service-host.example also serves lowcode 272. */
    static final String SPRING2 = "www.service-host.example";

    private final StandInServer server;
    /** Uploaded audio by file name (transcription), and the tasks made from them. */
    public final Map<String, byte[]> audio = new HashMap<>();
    /** Lowcode 270's images by name, fetched from the address its answer gives. */
    public final Map<String, byte[]> mindMaps = new HashMap<>();
    public final Map<String, String> tasks = new HashMap<>();
    /** Music tasks by id: the request, and the number of polls so far. */
    public final Map<Long, JsonObject> music = new HashMap<>();
    /** Share pages by file name, health reports as posted, the advice prompts asked. */
    public final Map<String, String> shares = new HashMap<>();
    public final List<JsonObject> reports = new ArrayList<>();
    public final List<String> advicePrompts = new ArrayList<>();
    private int next = 1;

    AiRoutes(StandInServer server) {
        this.server = server;
        Routes r = server.routes;
        r.post(ARK, "/api/v3/chat/completions", this::chat);
        r.post(SPRING2, "/api/image/recognize", this::recognize);
        r.post(SPRING2, "/api/music/tasks", this::createMusic);
        r.get(SPRING2, "/api/music/tasks/{id}", this::pollMusic);
        r.get(SPRING2, "/api/music/audio/{name}", req -> Response.bytes(200, wav(req.param("name"), 8), "audio/wav"));
        r.post(SPRING2, "/api/task/upload", this::upload);
        r.get(SPRING2, "/api/task/files/{name}", req -> audio.containsKey(req.param("name"))
                ? Response.bytes(200, audio.get(req.param("name")), "audio/mpeg") : Response.status(404));
        r.get(SPRING2, "/api/mindmap/{name}", req -> mindMaps.containsKey(req.param("name"))
                ? Response.bytes(200, mindMaps.get(req.param("name")), "image/png") : Response.status(404));
        r.post(SPRING2, "/api/task/submit", this::submit);
        r.get(SPRING2, "/api/task/{id}/combined-result", this::combinedResult);
        r.post(SPRING2, "/jy/share/upload/{file}", req -> {
            shares.put(req.param("file"), req.text());
            return Response.text("succeed");
        });
        r.any(SPRING2, "/jy/share/data/{file}", req -> shares.containsKey(req.param("file"))
                ? Response.text(200, shares.get(req.param("file")), "application/json; charset=utf-8") : Response.status(404));
        r.get(SPRING2, "/jy/share/summary/", req -> {
            String data = shares.get(req.query("id") + ".json");
            if (data == null) return Response.status(404);
            String safe = data.replace("&", "&amp;").replace("<", "&lt;");
            return Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>录音总结</title></head><body><pre>" + safe + "</pre></body></html>");
        });
        r.jy("phone.aspx", "mbid=272", this::advice);
        r.jy("phone.aspx", "mbid=270", this::mindMapImage);
        r.jy("phone.aspx", "mbid=11645", req -> {
            JsonObject report = req.json();
            reports.add(report);
            JsonObject out = new JsonObject();
            out.addProperty("code", "0");
            out.addProperty("desc", "已保存第" + reports.size() + "份报告：" + report.get("device_type_name"));
            return Response.json(out);
        });
        r.post("convert.example", "/api/common/convert/sbc-to-mp3", this::sbcToMp3);
        r.get("hf-mirror.com", "/{user}/{repo}/resolve/main/{file}", this::modelFile);
    }

    // ---------------------------------------------------------------- chat completions

    private Response chat(Request req) {
        // Unlike the real Ark chat completions service, no model runs here. The reply is chosen by
        // keywords in the system prompt and in the last user message. An image is read only when
        // it arrives as a data: URL; an image given as a web address is treated as empty bytes.
        JsonObject body = req.json();
        String system = "";
        String last = "";
        String image = null;
        JsonArray messages = body.has("messages") ? body.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String role = m.has("role") ? m.get("role").getAsString() : "";
            JsonElement content = m.get("content");
            StringBuilder text = new StringBuilder();
            if (content != null && content.isJsonArray()) {
                for (JsonElement p : content.getAsJsonArray()) {
                    JsonObject part = p.getAsJsonObject();
                    if (part.has("text")) text.append(part.get("text").getAsString());
                    if (part.has("image_url")) {
                        JsonElement u = part.get("image_url");
                        image = u.isJsonObject() ? u.getAsJsonObject().get("url").getAsString() : u.getAsString();
                    }
                }
            } else if (content != null && !content.isJsonNull()) {
                text.append(content.getAsString());
            }
            if (role.equals("system")) system = text.toString();
            else if (role.equals("user")) last = text.toString();
        }
        String reply;
        if (image != null) {
            byte[] data = image.startsWith("data:") ? Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1)) : new byte[0];
            reply = describe(data, last);
        } else if (system.contains("EN:") && system.contains("USER_ZH")) {
            reply = "EN: You said \"" + last + "\" (" + words(last) + " words). What else would you like to say?\n"
                    + "ZH: 你说了“" + last + "”（" + words(last) + "个词）。你还想说什么？\n"
                    + "USER_ZH: 我说：" + last;
        } else if (system.contains("\"action\"")) {
            String question = last.contains("用户问题：") ? last.substring(last.lastIndexOf("用户问题：") + 5) : last;
            boolean photo = question.contains("拍") || question.contains("看");
            JsonObject params = new JsonObject();
            params.addProperty("prompt", question);
            params.addProperty("question", question);
            JsonObject d = new JsonObject();
            d.addProperty("action", photo ? "take_photo" : "answer_follow_up");
            d.add("params", params);
            reply = d.toString();
        } else if (system.contains("思维导图") || system.contains("JSON 数组")) {
            reply = mindMap(content(last)).toString();
        } else if (last.contains("找出所有出现的人名")) {
            // the names people give themselves ("我叫…", "我是…")
            LinkedHashSet<String> names = new LinkedHashSet<>();
            Matcher m = Pattern.compile("(?:我叫|我是)(\\p{IsHan}{2,3})").matcher(content(last));
            while (m.find()) names.add(m.group(1));
            reply = names.isEmpty() ? "无" : String.join(",", names);
        } else if (system.contains("标题生成") || last.contains("标题生成")) {
            List<String> said = sentences(content(last));
            String first = said.isEmpty() ? "空白录音" : said.get(0).replaceFirst("^说话人\\d+[:：]\\s*", "").split("[，,]")[0];
            reply = ("录音纪要：" + first).substring(0, Math.min(15, ("录音纪要：" + first).length()));
        } else {
            reply = summary(system + "\n" + last, content(last));
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject out = new JsonObject();
        // The reply carries only id, model and choices. The OpenAI-style chat completion that Ark
        // returns also has object, created and usage fields, and those are absent here.
        out.addProperty("id", "chat-" + next++);
        out.addProperty("model", body.has("model") ? body.get("model").getAsString() : "");
        out.add("choices", choices);
        return Response.json(out);
    }

    /** The material of a prompt: what follows its last "内容：" header, or all of it. */
    static String content(String prompt) {
        int at = prompt.lastIndexOf("内容：");
        if (at >= 0) return prompt.substring(at + 3).trim();
        // an opening instruction line ("请根据以下…：") is not material
        return prompt.trim().replaceFirst("^[^\n]*[：:]\\s*\n", "").trim();
    }

    static int words(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("[\\n。！？!?]+")) {
            s = s.replaceAll("^\\s*(\\[[^]]*]\\s*)?", "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * A summary of the material: when the prompt asks for "## " sections, each of them in order
     * (the first a count and the opening sentences, the others one line per sentence), else a
     * plain summary.
     */
    static String summary(String prompt, String material) {
        List<String> said = sentences(material);
        String gist = "共" + said.size() + "句、" + material.replaceAll("\\s", "").length() + "字"
                + (said.isEmpty() ? "。" : "，开头说的是：" + said.get(0) + "。");
        LinkedHashSet<String> sections = new LinkedHashSet<>();
        Matcher m = Pattern.compile("(?m)^## ?(.+)$").matcher(prompt);
        while (m.find()) sections.add(m.group(1).trim());
        if (sections.isEmpty()) return "摘要：" + gist;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String section : sections) {
            sb.append("## ").append(section).append('\n');
            if (i++ == 0) {
                sb.append(gist).append("\n\n");
                continue;
            }
            for (int k = 0; k < Math.min(5, said.size()); k++) sb.append("- ").append(said.get(k)).append('\n');
            if (said.isEmpty()) sb.append("暂无\n");
            sb.append('\n');
        }
        return sb.toString().trim();
    }

    /** A mind map of the material: its first sentence as the root, each further sentence a node. */
    static JsonArray mindMap(String material) {
        List<String> said = sentences(material);
        JsonArray topics = new JsonArray();
        for (int i = 1; i < Math.min(said.size(), 9); i++) topics.add(node(said.get(i), new JsonArray()));
        JsonArray root = new JsonArray();
        root.add(node(said.isEmpty() ? "空白内容" : said.get(0), topics));
        return root;
    }

    private static JsonObject node(String title, JsonArray topic) {
        JsonObject n = new JsonObject();
        n.addProperty("Title", title.length() > 30 ? title.substring(0, 30) : title);
        n.add("Topic", topic);
        return n;
    }

    // ---------------------------------------------------------------- images

    /** {format, width, height} from the image's own header (width -1 when unread). */
    static Object[] facts(byte[] data) {
        String format = "未知格式";
        int w = -1, h = -1;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        if (data.length > 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
            format = "PNG";
            w = b.getInt(16);
            h = b.getInt(20);
        } else if (data.length > 4 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
            format = "JPEG";
            for (int i = 2; i + 9 < data.length; ) {
                if ((data[i] & 0xff) != 0xFF) { i++; continue; }
                int marker = data[i + 1] & 0xff;
                int len = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    h = ((data[i + 5] & 0xff) << 8) | (data[i + 6] & 0xff);
                    w = ((data[i + 7] & 0xff) << 8) | (data[i + 8] & 0xff);
                    break;
                }
                i += 2 + len;
            }
        } else if (data.length > 12 && data[0] == 'R' && data[8] == 'W') {
            format = "WEBP";
        } else if (data.length > 10 && data[0] == 'G' && data[1] == 'I') {
            format = "GIF";
            w = (data[6] & 0xff) | ((data[7] & 0xff) << 8);
            h = (data[8] & 0xff) | ((data[9] & 0xff) << 8);
        } else if (data.length > 26 && data[0] == 'B' && data[1] == 'M') {
            format = "BMP";
            w = Integer.reverseBytes(b.getInt(18));
            h = Math.abs(Integer.reverseBytes(b.getInt(22)));
        }
        return new Object[]{format, w, h};
    }

    /** "这是一张 640×480 的 JPEG 图片（12 KB）…" from the image's own header. */
    static String describe(byte[] data, String prompt) {
        Object[] f = facts(data);
        int w = (Integer) f[1], h = (Integer) f[2];
        String size = w > 0 ? w + "×" + h + " 的 " : "";
        String ask = prompt == null || prompt.trim().isEmpty() ? "" : "按“" + prompt.trim() + "”的要求看，";
        return "这是一张" + size + f[0] + " 图片（" + Math.max(1, data.length / 1024) + " KB）。" + ask
                + (w > 0 ? (w >= h ? "画面为横向" : "画面为竖向") + "，共约" + (w * h / 10000) + "万像素。" : "无法读出画面尺寸。");
    }

    /** For a prompt that asks for {"original_text","translated_text"}: the picture in English, and that in Chinese. */
    static String translate(byte[] data) {
        Object[] f = facts(data);
        int w = (Integer) f[1], h = (Integer) f[2];
        JsonObject out = new JsonObject();
        out.addProperty("original_text", "A " + (w > 0 ? w + "x" + h + " " : "") + f[0] + " picture of " + Math.max(1, data.length / 1024) + " KB.");
        out.addProperty("translated_text", "一张" + (w > 0 ? w + "×" + h + " 的 " : "") + f[0] + " 图片，大小 " + Math.max(1, data.length / 1024) + " KB。");
        return out.toString();
    }

    private Response recognize(Request req) {
        Request.Part file = req.part("file");
        if (file == null) return Response.json(400, error(400, "缺少图片文件 file"));
        Request.Part prompt = req.part("prompt");
        String ask = prompt == null ? "" : prompt.text();
        String text = ask.contains("original_text") ? translate(file.data) : describe(file.data, ask);
        // the responses form {output:[{type:"message",content:[{type:"output_text",text}]}]}, and data for the readers of that
        JsonObject item = new JsonObject();
        item.addProperty("type", "output_text");
        item.addProperty("text", text);
        JsonArray content = new JsonArray();
        content.add(item);
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.add("content", content);
        JsonArray output = new JsonArray();
        output.add(message);
        JsonObject out = new JsonObject();
        out.addProperty("code", 200);
        out.addProperty("message", "success");
        out.addProperty("data", text);
        out.add("output", output);
        return Response.json(out);
    }

    /** Lowcode 272: advice for the question asked (AIask), as {code, data}. */
    private Response advice(Request req) {
        String ask = req.json().has("AIask") ? req.json().get("AIask").getAsString() : req.text();
        advicePrompts.add(ask);
        List<String> said = sentences(ask);
        StringBuilder sb = new StringBuilder("健康建议（依据您提供的" + said.size() + "项信息）：\n");
        Matcher m = Pattern.compile("([\\p{IsHan}A-Za-z][\\p{IsHan}A-Za-z()（）]*)[：:]?\\s*([0-9.]+)\\s*([A-Za-z/%μ]*)")
                .matcher(ask.replaceAll("舌象(?:信息|特征)[：:][^。]*", ""));
        int n = 0;
        while (m.find() && n < 6) {
            sb.append(++n).append(". ").append(m.group(1)).append(' ').append(m.group(2)).append(m.group(3))
                    .append("：请结合参考范围复查，保持规律作息与清淡饮食。\n");
        }
        if (n == 0) sb.append("1. 您的描述为“").append(said.isEmpty() ? ask : said.get(0)).append("”，建议保持规律作息，必要时咨询医生。\n");
        sb.append(tongueAdvice(ask));
        return lowcode(sb.toString().trim());
    }

    /** The tongue description a meter's prompt carries (舌象信息：… or 舌象特征：…, to the sentence's end) as an advice line, else "". */
    private static String tongueAdvice(String ask) {
        Matcher m = Pattern.compile("舌象(?:信息|特征)[：:]\\s*([^。]+)").matcher(ask);
        return m.find() ? "舌象：" + m.group(1).trim() + "。请结合舌象与上述指标综合调理。\n" : "";
    }

    /** Lowcode 270: a PNG of the posted mind map (AIask: JSON array of {Title, Topic}), one box a node; the answer's data is its address. */
    private Response mindMapImage(Request req) throws Exception {
        JsonElement ask = req.json().get("AIask");
        JsonElement tree = ask == null ? new JsonArray() : ask.isJsonPrimitive() ? JsonParser.parseString(ask.getAsString()) : ask;
        List<int[]> boxes = new ArrayList<>();
        layout(tree, 0, new int[]{0}, -1, boxes);
        int depth = 1, rows = 1;
        for (int[] box : boxes) {
            depth = Math.max(depth, box[0] + 1);
            rows = Math.max(rows, box[1] + 1);
        }
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40 + depth * 180, 20 + rows * 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int[] box : boxes) {
            int x = 20 + box[0] * 180, y = 10 + box[1] * 40;
            if (box[2] >= 0) {
                int[] parent = boxes.get(box[2]);
                g.setColor(java.awt.Color.GRAY);
                g.drawLine(20 + parent[0] * 180 + 150, 10 + parent[1] * 40 + 15, x, y + 15);
            }
            g.setColor(box[0] == 0 ? new java.awt.Color(0x3F51B5) : new java.awt.Color(0x90CAF9));
            g.fillRoundRect(x, y, Math.min(150, 20 + box[3] * 12), 30, 10, 10);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        String name = "mindmap-" + (next++) + ".png";
        mindMaps.put(name, png.toByteArray());
        return lowcode("http://" + SPRING2 + ":8090/api/mindmap/" + name);
    }

    /** Boxes {depth, row, parent index, title length} of the tree, depth first. */
    private static void layout(JsonElement nodes, int depth, int[] row, int parent, List<int[]> boxes) {
        if (nodes == null || !nodes.isJsonArray()) return;
        for (JsonElement e : nodes.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject n = e.getAsJsonObject();
            String title = n.has("Title") ? n.get("Title").getAsString() : "";
            boxes.add(new int[]{depth, row[0], parent, title.length()});
            int self = boxes.size() - 1;
            JsonElement topic = n.get("Topic");
            if (topic != null && topic.isJsonArray() && topic.getAsJsonArray().size() > 0) {
                layout(topic, depth + 1, row, self, boxes);
            } else {
                row[0]++;
            }
        }
    }

    // ---------------------------------------------------------------- music

    private Response createMusic(Request req) {
        JsonObject body = req.json();
        String prompt = str(body, "prompt") + str(body, "lyrics");
        if (prompt.trim().isEmpty()) return Response.json(400, detail("请描述想要的音乐或填写歌词"));
        long id = next++;
        body.addProperty("polls", 0);
        music.put(id, body);
        return Response.json(musicTask(id));
    }

    private Response pollMusic(Request req) {
        long id;
        try {
            id = Long.parseLong(req.param("id"));
        } catch (NumberFormatException e) {
            return Response.json(404, detail("任务不存在"));
        }
        JsonObject task = music.get(id);
        if (task == null || !str(task, "external_user_id").equals(req.query("external_user_id") == null ? "" : req.query("external_user_id"))) {
            return Response.json(404, detail("任务不存在"));
        }
        task.addProperty("polls", task.get("polls").getAsInt() + 1);
        return Response.json(musicTask(id));
    }

    /** The task as MusicTask: generating on creation, done (with lyrics and audio) from the first poll. */
    private JsonObject musicTask(long id) {
        JsonObject task = music.get(id);
        boolean done = task.get("polls").getAsInt() > 0;
        int duration = task.has("duration") && task.get("duration").getAsInt() > 0 ? task.get("duration").getAsInt() : 30;
        JsonObject out = new JsonObject();
        out.addProperty("task_id", id);
        out.addProperty("status", done ? "success" : "processing");
        out.addProperty("stage", done ? "success" : "generating");
        out.addProperty("duration", duration);
        String lyrics = str(task, "lyrics").isEmpty()
                ? "（" + (str(task, "style").isEmpty() ? "自由" : str(task, "style")) + "）" + str(task, "prompt") : str(task, "lyrics");
        out.addProperty("lyrics", lyrics);
        out.addProperty("audio_url", done ? "/api/music/audio/" + id + "-" + duration + ".wav" : "");
        out.addProperty("error", "");
        return out;
    }

    /** A mono 8 kHz WAV: one tone per character of the name, for the seconds its "-N." part says (at most limit). */
    static byte[] wav(String name, int limit) {
        Matcher m = Pattern.compile("-(\\d+)\\.").matcher(name);
        int seconds = Math.max(1, Math.min(limit, m.find() ? Integer.parseInt(m.group(1)) : 1));
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            double f = 220 + (name.charAt((i / (rate / 4)) % name.length()) % 24) * 20;
            b.putShort((short) (6000 * Math.sin(2 * Math.PI * f * i / rate)));
        }
        return b.array();
    }

    // ---------------------------------------------------------------- transcription

    private Response upload(Request req) {
        Request.Part file = req.part("file");
        if (file == null || file.data.length == 0) return Response.json(400, error(400, "缺少音频文件"));
        String name = (next++) + "-" + (file.filename == null ? "audio" : file.filename.replaceAll("[^A-Za-z0-9._-]", "_"));
        audio.put(name, file.data);
        String taskId = "t" + name;
        tasks.put(taskId, name);
        JsonObject data = new JsonObject();
        data.addProperty("taskId", taskId);
        data.addProperty("fileUrl", "http://" + SPRING2 + ":8090/api/task/files/" + name);
        return success(data);
    }

    private Response submit(Request req) {
        String url = str(req.json(), "fileUrl");
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (!audio.containsKey(name)) return Response.json(error(10005, "音频链接无效: " + url));
        String taskId = "s" + (next++) + "-" + name;
        tasks.put(taskId, name);
        JsonObject data = new JsonObject();
        data.addProperty("taskId", taskId);
        return success(data);
    }

    /** The transcript: one sentence a stretch of the audio (speakers taking turns), and a summary of it. */
    private Response combinedResult(Request req) {
        String name = tasks.get(req.param("id"));
        if (name == null) return Response.json(error(404, "任务不存在"));
        long ms = durationMs(audio.get(name));
        int count = (int) Math.max(1, Math.min(20, ms / 5000));
        long step = Math.max(1, ms / count);
        JsonArray list = new JsonArray();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < count; i++) {
            long start = i * step, end = i == count - 1 ? ms : start + step;
            String text = "第" + (i + 1) + "段录音，从" + clock(start) + "到" + clock(end) + "，共" + ((end - start + 500) / 1000) + "秒。";
            JsonObject word = new JsonObject();
            word.addProperty("text", text);
            word.addProperty("start", start);
            word.addProperty("end", end);
            JsonArray words = new JsonArray();
            words.add(word);
            JsonObject sentence = new JsonObject();
            sentence.addProperty("speakerId", String.valueOf(i % 2 + 1));
            sentence.add("words", words);
            list.add(sentence);
            all.append(text);
        }
        JsonObject transcription = new JsonObject();
        transcription.add("sentences", list);
        JsonObject summarization = new JsonObject();
        summarization.addProperty("ParagraphTitle", "录音" + clock(ms) + "（" + count + "段）");
        summarization.addProperty("ParagraphSummary", "这段录音长" + clock(ms) + "，分为" + count + "段，两位说话人轮流发言。");
        summarization.add("MindMapSummary", mindMapSummary(summarization.get("ParagraphTitle").getAsString(), list));
        JsonObject wrapped = new JsonObject();
        wrapped.add("Summarization", summarization);
        JsonObject data = new JsonObject();
        data.add("transcription", transcription);
        data.addProperty("summarization", wrapped.toString());
        return success(data);
    }

    /** The service's own mind map of a transcript: the title, under it one node a speaker, under each its sentences. */
    static JsonArray mindMapSummary(String title, JsonArray sentences) {
        Map<String, JsonArray> bySpeaker = new TreeMap<>();
        for (JsonElement s : sentences) {
            JsonObject leaf = new JsonObject();
            leaf.addProperty("Title", s.getAsJsonObject().getAsJsonArray("words").get(0).getAsJsonObject().get("text").getAsString());
            leaf.add("Topic", new JsonArray());
            bySpeaker.computeIfAbsent("说话人" + s.getAsJsonObject().get("speakerId").getAsString(), k -> new JsonArray()).add(leaf);
        }
        JsonArray speakers = new JsonArray();
        bySpeaker.forEach((name, leaves) -> {
            JsonObject node = new JsonObject();
            node.addProperty("Title", name);
            node.add("Topic", leaves);
            speakers.add(node);
        });
        JsonObject root = new JsonObject();
        root.addProperty("Title", title);
        root.add("Topic", speakers);
        JsonArray out = new JsonArray();
        out.add(root);
        return out;
    }

    static String clock(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** The audio's length: from a WAV header, by walking MP3 frames, else at 32 kbit/s. */
    static long durationMs(byte[] a) {
        if (a.length > 44 && a[0] == 'R' && a[8] == 'W') {
            ByteBuffer b = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = b.getInt(28);
            return byteRate > 0 ? (a.length - 44) * 1000L / byteRate : 0;
        }
        int[][] rates = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        int[] hz = {44100, 48000, 32000};
        long ms = 0;
        int frames = 0, i = a.length > 10 && a[0] == 'I' && a[1] == 'D' && a[2] == '3'
                ? 10 + (((a[6] & 0x7f) << 21) | ((a[7] & 0x7f) << 14) | ((a[8] & 0x7f) << 7) | (a[9] & 0x7f)) : 0;
        while (i + 4 <= a.length && (a[i] & 0xff) == 0xFF && (a[i + 1] & 0xE0) == 0xE0) {
            boolean mpeg1 = (a[i + 1] & 0x18) == 0x18;
            int bitrate = rates[mpeg1 ? 0 : 1][(a[i + 2] >> 4) & 0xf] * 1000;
            int rate = hz[Math.min(2, (a[i + 2] >> 2) & 3)] / (mpeg1 ? 1 : 2);
            if (bitrate == 0) break;
            int samples = mpeg1 ? 1152 : 576;
            i += samples / 8 * bitrate / rate + ((a[i + 2] >> 1) & 1);
            ms += samples * 1000L / rate;
            frames++;
        }
        return frames > 0 ? ms : a.length / 4;
    }

    // ---------------------------------------------------------------- SBC to MP3

    /** A silent MP3 (MPEG-1 layer III, 32 kHz mono, 32 kbit/s) as long as the SBC frames posted. */
    private Response sbcToMp3(Request req) {
        Request.Part file = req.part("file");
        byte[] sbc = file != null ? file.data : req.body;
        double seconds = 0;
        int i = 0;
        int[] freqs = {16000, 32000, 44100, 48000};
        while (i + 4 <= sbc.length) {
            if ((sbc[i] & 0xff) != 0x9C) { i++; continue; }
            int h = sbc[i + 1] & 0xff;
            int freq = freqs[h >> 6], blocks = 4 * (((h >> 4) & 3) + 1), mode = (h >> 2) & 3, subbands = (h & 1) == 1 ? 8 : 4;
            int bitpool = sbc[i + 2] & 0xff, channels = mode == 0 ? 1 : 2;
            int len = 4 + 4 * subbands * channels / 8 + (mode < 2 ? (blocks * channels * bitpool + 7) / 8
                    : ((mode == 3 ? subbands : 0) + blocks * bitpool + 7) / 8);
            seconds += (double) blocks * subbands / freq;
            i += len;
        }
        if (seconds == 0) return Response.json(400, error(400, "不是 SBC 音频"));
        int frames = (int) Math.ceil(seconds * 32000 / 1152);
        byte[] mp3 = new byte[frames * 144];
        for (int f = 0; f < frames; f++) {
            mp3[f * 144] = (byte) 0xFF;
            mp3[f * 144 + 1] = (byte) 0xFB;
            mp3[f * 144 + 2] = (byte) 0x18;
            mp3[f * 144 + 3] = (byte) 0xC0;
        }
        String name = file != null && file.filename != null ? file.filename.replaceAll("\\.[^.]*$", "") : "converted_audio";
        return Response.bytes(200, mp3, "audio/mpeg").header("Content-Disposition", "attachment; filename=\"" + name + ".mp3\"");
    }

    // ---------------------------------------------------------------- speech model files

    /** A small file made from the file's name; honours "Range: bytes=a-" and "bytes=a-b". */
    private Response modelFile(Request req) {
        // The Hugging Face resolve path serves the file stored in the repository. This route
        // ignores the user and repo path parts and makes the bytes up instead. tokens.txt becomes
        // a short fixed token list, and any .onnx name becomes its own characters repeated to 4096
        // bytes plus 64 per character of the name. Every other file name gets 404.
        String file = req.param("file");
        byte[] data;
        if (file.equals("tokens.txt")) {
            StringBuilder sb = new StringBuilder("<blk> 0\n<sos/eos> 1\n<unk> 2\n");
            String[] tokens = {"▁THE", "▁A", "你", "好", "我", "是", "的", "了"};
            for (int k = 0; k < tokens.length; k++) sb.append(tokens[k]).append(' ').append(k + 3).append('\n');
            data = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else if (file.endsWith(".onnx")) {
            data = new byte[4096 + file.length() * 64];
            for (int k = 0; k < data.length; k++) data[k] = (byte) file.charAt(k % file.length());
        } else {
            return Response.status(404);
        }
        String range = req.header("Range");
        if (range == null || !range.startsWith("bytes=")) return Response.bytes(200, data, "application/octet-stream");
        // Only a single range written as bytes=a- or bytes=a-b is read. HTTP also allows a suffix
        // range (bytes=-N, meaning the last N bytes) and a comma-separated list of ranges, and
        // this split does not parse either of those.
        String[] ab = range.substring(6).split("-", -1);
        int from = Integer.parseInt(ab[0].trim());
        int to = ab.length > 1 && !ab[1].trim().isEmpty() ? Math.min(data.length - 1, Integer.parseInt(ab[1].trim())) : data.length - 1;
        if (from >= data.length || from > to) return Response.status(416).header("Content-Range", "bytes */" + data.length);
        byte[] part = java.util.Arrays.copyOfRange(data, from, to + 1);
        return Response.bytes(206, part, "application/octet-stream").header("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The gateway's reply {code: 200, message: "success", data}. */
    /** A low-code AI page's reply: code 0 and its data. */
    static Response lowcode(String data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("data", data);
        return Response.json(out);
    }

    static Response success(JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", 200);
        out.addProperty("message", "success");
        out.add("data", data);
        return Response.json(out);
    }

    static JsonObject error(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        return out;
    }

    static JsonObject detail(String detail) {
        JsonObject out = new JsonObject();
        out.addProperty("detail", detail);
        return out;
    }
}
