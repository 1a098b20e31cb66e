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

    private final StandInServer server;
    /** phone -> the phones of the user's friends */
    public final Map<String, Set<String>> friends = new HashMap<>();
    /** phone -> the phones that asked the user to be friends, oldest first */
    public final Map<String, Set<String>> requests = new HashMap<>();
    /** phone -> the user's open presence socket */
    public final Map<String, WebSocket> online = new HashMap<>();

    SocialRoutes(StandInServer server) {
        this.server = server;
        Routes r = server.routes;
        r.get(CHAT, "/api/friend/list", req -> friendList(me(req), friends));
        r.get(CHAT, "/api/friend/requests", req -> friendList(me(req), requests));
        r.post(CHAT, "/api/friend/request", req -> friendAction(req, "request"));
        r.post(CHAT, "/api/friend/add", req -> friendAction(req, "add"));
        r.post(CHAT, "/api/friend/accept", req -> friendAction(req, "accept"));
        r.post(CHAT, "/api/friend/reject", req -> friendAction(req, "reject"));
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
