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
