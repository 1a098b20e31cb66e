/*
 * Stand-in server (stubs/server), not the app's code: friends, the AI companion (robots, memories, matches, posts, robot conversations), presence, voice rooms and their sockets (issue: social).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SocialRoutes {
    static final String CHAT = "chat-server.example";
    /** The Yueyue/assistant API's hosts. */
    static final String YUEYUE = "api.example,service.example,www.service.example,www.app.example,app.example,www.backend.example,www.profile-server.example";
    static final String V1 = "/api/v1/yueyue";

    private final StandInServer server;
    /** phone -> the phones of the user's friends */
    public final Map<String, Set<String>> friends = new HashMap<>();
    /** phone -> the phones that asked the user to be friends, oldest first */
    public final Map<String, Set<String>> requests = new HashMap<>();
    /** phone -> the user's open presence socket */
    public final Map<String, WebSocket> online = new HashMap<>();
    /** external user id (the account's userid) -> profile {nickname, city, gender, identity, tags} */
    public final Map<String, JsonObject> profiles = new HashMap<>();
    /** external user id -> robot (with its settings) */
    public final Map<String, JsonObject> robots = new HashMap<>();
    /** external user id -> the robot's memories */
    public final Map<String, JsonArray> memories = new HashMap<>();
    private long nextId = 1;

    SocialRoutes(StandInServer server) {
        this.server = server;
        Routes r = server.routes;
        r.get(CHAT, "/api/friend/list", req -> friendList(me(req), friends));
        r.get(CHAT, "/api/friend/requests", req -> friendList(me(req), requests));
        r.post(CHAT, "/api/friend/request", req -> friendAction(req, "request"));
        r.post(CHAT, "/api/friend/add", req -> friendAction(req, "add"));
        r.post(CHAT, "/api/friend/accept", req -> friendAction(req, "accept"));
        r.post(CHAT, "/api/friend/reject", req -> friendAction(req, "reject"));

        r.get(YUEYUE, V1 + "/users/search", this::searchUsers);
        r.get(YUEYUE, V1 + "/users/{ext}/profile", req -> Response.json(profile(req.param("ext"))));
        r.put(YUEYUE, V1 + "/users/{ext}/profile", req -> {
            JsonObject p = profile(req.param("ext"));
            for (Map.Entry<String, JsonElement> e : req.json().entrySet()) p.add(e.getKey(), e.getValue());
            return Response.json(p);
        });
        r.get(YUEYUE, V1 + "/robots/{ext}", req -> {
            JsonObject robot = robots.get(req.param("ext"));
            return robot == null ? fail(404, "robot not found") : Response.json(robot);
        });
        r.post(YUEYUE, V1 + "/robots", this::createRobot);
        r.put(YUEYUE, V1 + "/robots/{ext}", req -> withRobot(req, robot -> {
            for (Map.Entry<String, JsonElement> e : req.json().entrySet()) {
                if (!e.getKey().equals("external_user_id")) robot.add(e.getKey(), e.getValue());
            }
            return Response.json(robot);
        }));
        r.delete(YUEYUE, V1 + "/robots/{ext}", req -> withRobot(req, robot -> {
            robots.remove(req.param("ext"));
            memories.remove(req.param("ext"));
            return Response.json(ok(null));
        }));
        r.put(YUEYUE, V1 + "/robots/{ext}/settings", req -> withRobot(req, robot -> {
            for (Map.Entry<String, JsonElement> e : req.json().entrySet()) robot.getAsJsonObject("settings").add(e.getKey(), e.getValue());
            return Response.json(robot.getAsJsonObject("settings"));
        }));
        r.get(YUEYUE, V1 + "/robots/{ext}/memories", req -> withRobot(req, robot -> {
            JsonObject o = new JsonObject();
            o.add("memories", memories.computeIfAbsent(req.param("ext"), k -> new JsonArray()));
            return Response.json(o);
        }));
        r.post(YUEYUE, V1 + "/robots/{ext}/memories", req -> withRobot(req, robot -> {
            JsonArray list = memories.computeIfAbsent(req.param("ext"), k -> new JsonArray());
            JsonArray added = new JsonArray();
            for (JsonElement e : req.json().has("items") ? req.json().getAsJsonArray("items") : new JsonArray()) {
                String content = str(e.getAsJsonObject(), "content").trim();
                if (content.isEmpty()) return fail(400, "记忆内容不能为空");
                JsonObject m = new JsonObject();
                m.addProperty("id", Long.parseLong(id()));
                m.addProperty("category", str(e.getAsJsonObject(), "category").isEmpty() ? "other" : str(e.getAsJsonObject(), "category"));
                m.addProperty("content", content);
                m.addProperty("created_at", now());
                list.add(m);
                added.add(m);
            }
            JsonObject o = new JsonObject();
            o.add("memories", added);
            return Response.json(o);
        }));
        r.put(YUEYUE, V1 + "/robots/{ext}/memories/{id}", req -> withMemory(req, (list, m) -> {
            for (String key : new String[]{"content", "category"}) if (req.json().has(key)) m.add(key, req.json().get(key));
            return Response.json(m);
        }));
        r.delete(YUEYUE, V1 + "/robots/{ext}/memories/{id}", req -> withMemory(req, (list, m) -> {
            list.remove(m);
            return Response.json(ok(null));
        }));
        // the 月跃AI bot's chat socket (and its plain fallback)
        r.socket("www.service.example,service.example", "/ws", this::yueyueChat);
    }

    /** A user of the stand-in (made when new) with a new session: {itsid, userid}; for tests, which can't share Gson's types. */
    public String[] logIn(String phone, String name) {
        synchronized (server.lock) {
            JsonObject u = server.accounts.byPhone(phone);
            if (u == null) {
                u = server.accounts.register(phone, "pw" + phone);
                u.addProperty("name", name);
            }
            return new String[]{server.accounts.login(u), u.get("userid").getAsString()};
        }
    }

    // ---- helpers ----

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", "ok");
        if (data != null) o.add("data", data);
        return o;
    }

    static Response fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("message", message);
        o.addProperty("detail", message);
        return Response.json(status, o);
    }

    /** The user a request speaks for: itsid in the query or the JSON body, else X-Device-Token. */
    JsonObject me(Request req) {
        JsonObject user = server.accounts.of(req);
        if (user == null && req.json().has("itsid")) user = server.accounts.bySession(req.json().get("itsid").getAsString());
        return user;
    }

    static String phone(JsonObject user) {
        return user.get("phone").getAsString();
    }

    /** A user named by phone, "user_" + phone, or name. */
    JsonObject find(String who) {
        if (who == null) return null;
        if (who.startsWith("user_")) who = who.substring(5);
        JsonObject user = server.accounts.byPhone(who);
        if (user != null) return user;
        for (JsonObject u : server.accounts.users.values()) {
            if (who.equals(u.get("name").getAsString()) || who.equals(u.get("userid").getAsString())) return u;
        }
        return null;
    }

    static Set<String> of(Map<String, Set<String>> map, String phone) {
        return map.computeIfAbsent(phone, k -> new LinkedHashSet<>());
    }

    /** A user as the app's Friend reads it: the phone is the id and the device token. */
    JsonObject friend(JsonObject user) {
        JsonObject f = new JsonObject();
        f.addProperty("userid", phone(user));
        f.addProperty("name", user.get("name").getAsString());
        f.addProperty("deviceToken", phone(user));
        f.addProperty("role", "user");
        WebSocket ws = online.get(phone(user));
        f.addProperty("online", ws != null && ws.isOpen());
        return f;
    }

    String id() {
        return String.valueOf(nextId++);
    }

    static String now() {
        return java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString();
    }

    /** The account of an external user id (its userid, or its phone). */
    JsonObject byExt(String ext) {
        if (ext == null) return null;
        JsonObject user = server.accounts.byPhone(ext);
        if (user != null) return user;
        for (JsonObject u : server.accounts.users.values()) if (ext.equals(u.get("userid").getAsString())) return u;
        return null;
    }

    /** The profile of an external user; a new one starts from the account's name. */
    JsonObject profile(String ext) {
        return profiles.computeIfAbsent(ext, k -> {
            JsonObject p = new JsonObject();
            JsonObject u = byExt(k);
            p.addProperty("external_user_id", k);
            p.addProperty("nickname", u == null ? k : u.get("name").getAsString());
            p.addProperty("city", "");
            p.addProperty("gender", "");
            p.addProperty("identity", "");
            p.add("tags", new JsonArray());
            return p;
        });
    }

    private Response searchUsers(Request req) {
        String q = req.query("q") == null ? "" : req.query("q");
        JsonArray users = new JsonArray();
        for (JsonObject u : server.accounts.users.values()) {
            String ext = u.get("userid").getAsString();
            if (ext.equals(req.query("exclude"))) continue;
            JsonObject p = profile(ext);
            if (p.get("nickname").getAsString().contains(q) || u.get("phone").getAsString().contains(q) || ext.equals(q)) users.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("users", users);
        return Response.json(o);
    }

    // ---- robots and memories ----

    interface RobotAction {
        Response run(JsonObject robot) throws Exception;
    }

    private Response withRobot(Request req, RobotAction action) throws Exception {
        JsonObject robot = robots.get(req.param("ext"));
        return robot == null ? fail(404, "robot not found") : action.run(robot);
    }

    interface MemoryAction {
        Response run(JsonArray list, JsonObject memory);
    }

    private Response withMemory(Request req, MemoryAction action) {
        JsonArray list = memories.get(req.param("ext"));
        if (list != null) {
            for (JsonElement e : list) if (req.param("id").equals(str(e.getAsJsonObject(), "id"))) return action.run(list, e.getAsJsonObject());
        }
        return fail(404, "memory not found");
    }

    /** A robot as the assistant service makes it: greeting and persona are written from the name, description and tags. */
    private Response createRobot(Request req) {
        JsonObject in = req.json();
        String ext = str(in, "external_user_id"), name = str(in, "name").trim();
        if (ext.isEmpty()) return fail(400, "external_user_id is required");
        if (name.isEmpty()) return fail(400, "name is required");
        if (robots.containsKey(ext)) return fail(409, "robot already exists");
        JsonArray tags = in.has("tags") ? in.getAsJsonArray("tags") : new JsonArray();
        StringBuilder persona = new StringBuilder("你是").append(name).append("，").append(profile(ext).get("nickname").getAsString()).append("的 AI 助手。");
        if (!str(in, "personal_desc").isEmpty()) persona.append(str(in, "personal_desc")).append("。");
        if (tags.size() > 0) {
            persona.append("性格：");
            for (int i = 0; i < tags.size(); i++) persona.append(i > 0 ? "、" : "").append(tags.get(i).getAsString());
        }
        JsonObject robot = new JsonObject();
        robot.addProperty("external_user_id", ext);
        robot.addProperty("name", name);
        robot.addProperty("avatar", str(in, "avatar"));
        robot.addProperty("personal_desc", str(in, "personal_desc"));
        robot.addProperty("system_prompt", persona.toString());
        robot.addProperty("greeting", "你好，我是" + name + "。");
        robot.add("temperature", in.has("temperature") ? in.get("temperature") : new com.google.gson.JsonPrimitive(0.8));
        robot.addProperty("status", "active");
        robot.add("tags", tags);
        JsonObject settings = new JsonObject();
        settings.addProperty("auto_reply_enabled", false);
        settings.addProperty("proactive_chat_enabled", false);
        settings.addProperty("daily_proactive_limit", 3);
        settings.addProperty("max_chat_turns", 10);
        settings.addProperty("min_match_score", 60);
        settings.addProperty("sleep_start", "23:00");
        settings.addProperty("sleep_end", "07:00");
        robot.add("settings", settings);
        robots.put(ext, robot);
        return Response.json(201, robot);
    }

    // ---- the 月跃AI bot ----

    private void yueyueChat(WebSocket ws) {
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "system");
        hello.addProperty("content", "已连接 " + ws.request.query("userId"));
        ws.send(hello.toString());
        ws.onText(text -> {
            JsonObject in = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
            if (!"chat".equals(in.has("type") ? in.get("type").getAsString() : "")) return;
            JsonObject ack = new JsonObject();
            ack.addProperty("type", "ack");
            ack.add("id", in.get("id"));
            ws.send(ack.toString());
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "chat");
            reply.addProperty("id", "bot-" + id());
            reply.addProperty("content", "月跃AI收到了" + str(in, "senderName") + "的话：「" + str(in, "content") + "」");
            reply.addProperty("senderId", "yueyue_bot");
            reply.addProperty("senderName", "月跃AI");
            reply.addProperty("receiverId", str(in, "senderId"));
            reply.addProperty("timestamp", now());
            ws.send(reply.toString());
        });
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // ---- friends ----

    private Response friendList(JsonObject me, Map<String, Set<String>> map) {
        if (me == null) return fail(401, "未登录");
        JsonArray list = new JsonArray();
        for (String p : of(map, phone(me))) list.add(friend(server.accounts.byPhone(p)));
        return Response.json(ok(list));
    }

    private Response friendAction(Request req, String action) {
        JsonObject me = me(req);
        if (me == null) return fail(401, "未登录");
        JsonObject other = find(req.json().has("friend") ? req.json().get("friend").getAsString() : null);
        if (other == null) return fail(404, "用户不存在");
        String a = phone(me), b = phone(other);
        if (a.equals(b)) return fail(400, "不能添加自己");
        switch (action) {
            case "request":
                if (of(friends, a).contains(b)) return fail(409, "已是好友");
                of(requests, b).add(a);
                break;
            case "reject":
                if (!of(requests, a).remove(b)) return fail(404, "没有该好友申请");
                break;
            case "accept":
                if (!of(requests, a).remove(b)) return fail(404, "没有该好友申请");
                // fall through: both become friends
            default:
                of(requests, b).remove(a);
                of(friends, a).add(b);
                of(friends, b).add(a);
        }
        return Response.json(ok(friend(other)));
    }
}
