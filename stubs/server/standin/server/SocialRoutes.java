/*
 * Stand-in server (stubs/server), not the app's code: the social part. On the chat server
 * (chat-server.example:8080): friends and friend requests, and messages and pushes between users,
 * delivered over the receiver's presence socket (AccountRoutes.online). On the assistant API
 * (api/service/www.service/... .example:5001): profiles and user search, robots with their
 * settings and memories, matching (the platform's users of one sex, phone.aspx mbid=11650) with a
 * daily quota of three proactive starts, robot conversations (messages, the ws/robot push, a
 * robot's auto-reply built from what it answers, takeover and release per user), posts with
 * comments, likes and image upload, the message centre (a user's pushes, and their unread count), and the 月跃AI bot's
 * chat socket (its reply is built from the message). Voice rooms (www.voiceroom.example:8080):
 * create, join, leave, current, members, and the room socket relaying chat, audio and status to
 * the other members, with a plain transcription and translation made from the audio's length and
 * level. State is in memory; every handler runs under the server's lock.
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
    static final String VOICE = "www.voiceroom.example";

    private final StandInServer server;
    /** phone -> the phones of the user's friends */
    public final Map<String, Set<String>> friends = new HashMap<>();
    /** phone -> the phones that asked the user to be friends, oldest first */
    public final Map<String, Set<String>> requests = new HashMap<>();
    /** external user id (the account's userid) -> profile {nickname, city, gender, identity, tags} */
    public final Map<String, JsonObject> profiles = new HashMap<>();
    /** external user id -> robot (with its settings) */
    public final Map<String, JsonObject> robots = new HashMap<>();
    /** external user id -> the robot's memories */
    public final Map<String, JsonArray> memories = new HashMap<>();
    /** robot conversation id -> {conversation fields..., messages: [...]} */
    public final Map<Long, JsonObject> conversations = new java.util.LinkedHashMap<>();
    /** external user id -> the robot-chat sockets (ws/robot) open for that user */
    public final Map<String, java.util.List<WebSocket>> robotSockets = new HashMap<>();
    /** external user id + date -> proactive matches used that day */
    public final Map<String, Integer> quotaUsed = new HashMap<>();
    static final int DAILY_LIMIT = 3;
    /** post id -> post {id, external_user_id, content, images, topic, created_at, likes: {ext: true}, comments: [...]} */
    public final Map<Long, JsonObject> posts = new java.util.LinkedHashMap<>();
    static final int COMMENT_PAGE = 20;
    /** uploaded image path -> {content type, bytes} */
    public final Map<String, Object[]> uploads = new HashMap<>();
    /** room id -> {roomId, roomName, taskId, creator, maxMembers, members: [userId...]} */
    public final Map<String, JsonObject> rooms = new java.util.LinkedHashMap<>();
    /** room id -> the members' open room sockets */
    public final Map<String, java.util.List<WebSocket>> roomSockets = new HashMap<>();
    /** external user id -> the pushes sent to that user, oldest first (the message centre's list) */
    public final Map<String, JsonArray> inbox = new HashMap<>();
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
        r.post(CHAT, "/api/message/send", req -> relay(req, false));
        r.post(CHAT, "/api/push/send", req -> relay(req, true));

        r.post(VOICE, "/api/voice/room/create", req -> {
            JsonObject me = server.accounts.of(req);
            if (me == null) return fail(401, "未登录");
            String roomId = "room_" + id();
            JsonObject room = new JsonObject();
            room.addProperty("roomId", roomId);
            room.addProperty("roomName", str(req.json(), "roomName"));
            room.addProperty("taskId", str(req.json(), "taskId"));
            room.addProperty("creator", "user_" + phone(me));
            room.addProperty("maxMembers", req.json().has("maxMembers") ? req.json().get("maxMembers").getAsInt() : 2);
            room.add("members", new JsonArray());
            room.getAsJsonArray("members").add("user_" + phone(me));
            rooms.put(roomId, room);
            return Response.json(roomReply(roomId));
        });
        r.post(VOICE, "/api/voice/room/join", req -> {
            JsonObject me = server.accounts.of(req);
            if (me == null) return fail(401, "未登录");
            JsonObject room = rooms.get(str(req.json(), "roomId"));
            if (room == null) return fail(404, "房间不存在");
            JsonArray members = room.getAsJsonArray("members");
            com.google.gson.JsonPrimitive userId = new com.google.gson.JsonPrimitive("user_" + phone(me));
            if (!members.contains(userId)) {
                if (members.size() >= room.get("maxMembers").getAsInt()) return fail(409, "房间已满");
                members.add(userId);
            }
            return Response.json(roomReply(str(room, "roomId")));
        });
        r.post(VOICE, "/api/voice/room/leave", req -> {
            JsonObject me = server.accounts.of(req);
            JsonObject room = rooms.get(req.query("roomId"));
            if (me == null || room == null) return fail(404, "房间不存在");
            leaveRoom(room, "user_" + phone(me));
            return Response.json(ok(null));
        });
        r.get(VOICE, "/api/voice/room/current", req -> {
            JsonObject me = server.accounts.of(req);
            for (JsonObject room : rooms.values()) {
                if (me != null && room.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive("user_" + phone(me)))) return Response.json(roomReply(str(room, "roomId")));
            }
            return Response.json(ok(com.google.gson.JsonNull.INSTANCE));
        });
        r.get(VOICE, "/api/voice/room/{roomId}/members", req -> {
            JsonObject room = rooms.get(req.param("roomId"));
            if (room == null) return fail(404, "房间不存在");
            JsonArray list = new JsonArray();
            for (JsonElement m : room.getAsJsonArray("members")) {
                JsonObject member = new JsonObject();
                member.addProperty("userId", m.getAsString());
                member.addProperty("deviceToken", m.getAsString().substring(5));
                member.addProperty("role", m.getAsString().equals(str(room, "creator")) ? "owner" : "member");
                member.addProperty("online", roomSocketOf(str(room, "roomId"), m.getAsString()) != null);
                member.addProperty("type", "room_member");
                list.add(member);
            }
            return Response.json(ok(list));
        });
        r.socket(VOICE, "/ws/voice/room/{roomId}", this::roomSocket);

        r.get(YUEYUE, V1 + "/users/search", this::searchUsers);
        r.jy("phone.aspx", "mbid=11650", this::platformUsers);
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
        r.get(YUEYUE, V1 + "/robots/{ext}/quota", req -> withRobot(req, robot -> Response.json(quota(req.param("ext")))));
        r.post(YUEYUE, V1 + "/robots/{ext}/proactive", req -> withRobot(req, robot -> {
            String ext = req.param("ext");
            if (quota(ext).get("remaining").getAsInt() <= 0) return fail(429, "今日匹配次数已用完");
            int before = conversations.size();
            Response res = startConversation(ext, str(req.json(), "target_external_user_id"), "proactive");
            if (conversations.size() > before) quotaUsed.merge(ext + "@" + java.time.LocalDate.now(), 1, Integer::sum);
            return res;
        }));
        r.post(YUEYUE, V1 + "/robots/{ext}/conversations", req -> withRobot(req, robot ->
                startConversation(req.param("ext"), str(req.json(), "target_external_user_id"), "user_search")));
        r.get(YUEYUE, V1 + "/robot-conversations", req -> {
            JsonArray list = new JsonArray();
            String ext = req.query("external_user_id");
            for (JsonObject c : conversations.values()) if (party(c, ext)) list.add(view(c, ext));
            JsonObject o = new JsonObject();
            o.add("conversations", list);
            return Response.json(o);
        });
        r.post(YUEYUE, V1 + "/robot-conversations/{id}/read", req -> withConversation(req, str(req.json(), "external_user_id"), c -> {
            c.getAsJsonObject("unread").addProperty(str(req.json(), "external_user_id"), 0);
            return Response.json(ok(null));
        }));
        r.get(YUEYUE, "/api/v1/app/robot-conversations/{id}", req -> withConversation(req, req.query("external_user_id"), c -> {
            JsonObject o = new JsonObject();
            o.add("conversation", view(c, req.query("external_user_id")));
            o.add("messages", c.getAsJsonArray("messages"));
            return Response.json(o);
        }));
        r.post(YUEYUE, "/api/v1/app/robot-conversations/{id}/messages", req -> withConversation(req, str(req.json(), "external_user_id"), c -> {
            String ext = str(req.json(), "external_user_id"), content = str(req.json(), "content").trim();
            if (content.isEmpty()) return fail(400, "content is required");
            if (c.get("is_finished").getAsBoolean()) return fail(409, "会话已结束");
            String type = str(req.json(), "sender_type").isEmpty() ? "user" : str(req.json(), "sender_type");
            JsonObject m = addMessage(c, ext, type, content, false);
            autoReply(c, peer(c, ext), m);
            return Response.json(m);
        }));
        r.post(YUEYUE, "/api/v1/assistant/robot-conversations/{id}/takeover", req -> takeover(req, "human_takeover"));
        r.post(YUEYUE, "/api/v1/assistant/robot-conversations/{id}/release", req -> takeover(req, "active"));
        // the message centre: the pushes a user was sent
        r.get(YUEYUE, "/api/v1/assistant/messages", req -> {
            JsonArray all = inbox.getOrDefault(req.query("external_user_id"), new JsonArray()), items = new JsonArray();
            int page = Math.max(1, Integer.parseInt(req.query("page") == null ? "1" : req.query("page")));
            int size = Math.max(1, Integer.parseInt(req.query("page_size") == null ? "20" : req.query("page_size")));
            for (int i = all.size() - 1 - (page - 1) * size, n = 0; i >= 0 && n < size; i--, n++) items.add(all.get(i)); // newest first
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.addProperty("has_more", all.size() > page * size);
            return Response.json(ok(data));
        });
        // the user's unread pushes (Mine's badge): total, split into system messages and the rest
        r.get(YUEYUE, "/api/v1/assistant/messages/unread-count", req -> {
            int system = 0, custom = 0;
            for (JsonElement m : inbox.getOrDefault(req.query("external_user_id"), new JsonArray())) {
                if (m.getAsJsonObject().get("is_read").getAsBoolean()) continue;
                if ("system".equals(str(m.getAsJsonObject(), "msg_type"))) system++; else custom++;
            }
            JsonObject counts = ok(null);
            counts.addProperty("total", system + custom);
            counts.addProperty("system", system);
            counts.addProperty("custom", custom);
            return Response.json(counts);
        });
        r.get(YUEYUE, "/api/v1/assistant/messages/{id}", req -> {
            for (JsonElement m : inbox.getOrDefault(req.query("external_user_id"), new JsonArray())) {
                if (req.param("id").equals(str(m.getAsJsonObject(), "id"))) return Response.json(ok(m));
            }
            return fail(404, "消息不存在");
        });
        r.post(YUEYUE, "/api/v1/assistant/messages/{id}/read", req -> {
            for (JsonElement m : inbox.getOrDefault(str(req.json(), "external_user_id"), new JsonArray())) {
                if (req.param("id").equals(str(m.getAsJsonObject(), "id"))) m.getAsJsonObject().addProperty("is_read", true);
            }
            return Response.json(ok(null));
        });
        r.post(YUEYUE, "/api/v1/assistant/messages/read-all", req -> {
            for (JsonElement m : inbox.getOrDefault(str(req.json(), "external_user_id"), new JsonArray())) m.getAsJsonObject().addProperty("is_read", true);
            return Response.json(ok(null));
        });
        r.socket(YUEYUE, "/ws/robot", ws -> {
            String ext = ws.request.query("user_id");
            robotSockets.computeIfAbsent(ext, k -> new java.util.ArrayList<>()).add(ws);
            ws.onClose(() -> robotSockets.get(ext).remove(ws));
        });
        r.post(YUEYUE, V1 + "/posts", req -> {
            JsonObject in = req.json();
            String ext = str(in, "external_user_id");
            JsonArray images = in.has("images") ? in.getAsJsonArray("images") : new JsonArray();
            if (byExt(ext) == null) return fail(401, "未登录");
            if (str(in, "content").trim().isEmpty() && images.size() == 0) return fail(400, "内容不能为空");
            JsonObject post = new JsonObject();
            post.addProperty("id", Long.parseLong(id()));
            post.addProperty("external_user_id", ext);
            post.addProperty("content", str(in, "content"));
            post.add("images", images);
            post.addProperty("topic", str(in, "topic"));
            post.addProperty("created_at", now());
            post.add("likes", new JsonObject());
            post.add("comments", new JsonArray());
            posts.put(post.get("id").getAsLong(), post);
            return Response.json(201, postView(post, ext));
        });
        r.post(YUEYUE, V1 + "/upload", req -> {
            Request.Part file = req.part("file");
            Request.Part owner = req.part("external_user_id");
            if (owner == null || byExt(owner.text()) == null) return fail(401, "未登录");
            if (file == null || file.data.length == 0) return fail(400, "file is required");
            String path = "/uploads/" + id() + "-" + (file.filename == null ? "image.jpg" : file.filename);
            uploads.put(path, new Object[]{file.contentType == null ? "image/jpeg" : file.contentType, file.data});
            JsonObject o = new JsonObject();
            o.addProperty("path", path);
            o.addProperty("url", "https://www.service.example:5001" + path);
            return Response.json(o);
        });
        r.get(YUEYUE, "/uploads/{name}", req -> {
            Object[] f = uploads.get("/uploads/" + req.param("name"));
            return f == null ? fail(404, "no such file") : Response.bytes(200, (byte[]) f[1], (String) f[0]);
        });
        r.get(YUEYUE, V1 + "/posts/{id}", req -> withPost(req, post -> Response.json(postView(post, req.query("external_user_id")))));
        r.get(YUEYUE, V1 + "/posts/{id}/comments", req -> withPost(req, post -> {
            long cursor = req.query("cursor") == null ? 0 : Long.parseLong(req.query("cursor"));
            JsonArray all = post.getAsJsonArray("comments"), page = new JsonArray();
            long next = 0;
            for (JsonElement e : all) {
                if (e.getAsJsonObject().get("id").getAsLong() <= cursor) continue;
                if (page.size() == COMMENT_PAGE) {
                    next = page.get(page.size() - 1).getAsJsonObject().get("id").getAsLong();
                    break;
                }
                page.add(e);
            }
            JsonObject o = new JsonObject();
            o.add("comments", page);
            o.addProperty("next_cursor", next);
            return Response.json(o);
        }));
        r.post(YUEYUE, V1 + "/posts/{id}/comments", req -> withPost(req, post -> {
            String ext = str(req.json(), "external_user_id"), content = str(req.json(), "content").trim();
            if (byExt(ext) == null) return fail(401, "未登录");
            if (content.isEmpty()) return fail(400, "评论不能为空");
            JsonObject c = new JsonObject();
            c.addProperty("id", Long.parseLong(id()));
            c.addProperty("post_id", post.get("id").getAsLong());
            c.addProperty("content", content);
            c.addProperty("created_at", now());
            c.add("author", author(ext));
            post.getAsJsonArray("comments").add(c);
            JsonObject o = new JsonObject();
            o.add("comment", c);
            o.addProperty("comment_count", post.getAsJsonArray("comments").size());
            return Response.json(201, o);
        }));
        r.post(YUEYUE, V1 + "/posts/{id}/like", req -> withPost(req, post -> {
            String ext = str(req.json(), "external_user_id");
            if (byExt(ext) == null) return fail(401, "未登录");
            if (req.json().has("liked") && req.json().get("liked").getAsBoolean()) post.getAsJsonObject("likes").addProperty(ext, true);
            else post.getAsJsonObject("likes").remove(ext);
            return Response.json(postView(post, ext));
        }));
        r.delete(YUEYUE, V1 + "/comments/{id}", req -> {
            for (JsonObject post : posts.values()) {
                JsonArray comments = post.getAsJsonArray("comments");
                for (JsonElement e : comments) {
                    if (!req.param("id").equals(str(e.getAsJsonObject(), "id"))) continue;
                    if (!str(e.getAsJsonObject().getAsJsonObject("author"), "external_user_id").equals(req.query("external_user_id"))) return fail(403, "只能删除自己的评论");
                    comments.remove(e);
                    return Response.json(ok(null));
                }
            }
            return fail(404, "comment not found");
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
        f.addProperty("online", AccountRoutes.online.containsKey(phone(user)));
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
            if (!p.get("nickname").getAsString().contains(q) && !u.get("phone").getAsString().contains(q) && !ext.equals(q)) continue;
            JsonObject m = p.deepCopy();
            m.addProperty("name", str(p, "nickname"));
            JsonObject robot = robots.get(ext);
            m.addProperty("has_robot", robot != null);
            m.addProperty("greeting", robot == null ? "" : str(robot, "greeting"));
            m.addProperty("auto_reply_enabled", robot != null && robot.getAsJsonObject("settings").get("auto_reply_enabled").getAsBoolean());
            m.addProperty("proactive_chat_enabled", robot != null && robot.getAsJsonObject("settings").get("proactive_chat_enabled").getAsBoolean());
            users.add(m);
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

    // ---- matching and robot conversations ----

    private JsonObject quota(String ext) {
        int used = quotaUsed.getOrDefault(ext + "@" + java.time.LocalDate.now(), 0);
        JsonObject q = new JsonObject();
        q.addProperty("daily_limit", DAILY_LIMIT);
        q.addProperty("used", used);
        q.addProperty("remaining", Math.max(0, DAILY_LIMIT - used));
        q.addProperty("level", "normal");
        q.addProperty("level_name", "普通");
        q.addProperty("order_count", 0);
        return q;
    }

    /** The users the platform holds of one sex (phone.aspx mbid=11650, key1 = the sex). */
    private Response platformUsers(Request req) {
        String sex = req.query("key1") == null ? "" : req.query("key1");
        JsonArray data = new JsonArray();
        for (JsonObject u : server.accounts.users.values()) {
            JsonObject p = profile(u.get("userid").getAsString());
            if (!sex.equals(str(p, "gender"))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("userid", u.get("userid").getAsString());
            row.addProperty("name", str(p, "nickname"));
            row.addProperty("sex", sex);
            row.addProperty("city", str(p, "city"));
            StringBuilder hobby = new StringBuilder();
            for (JsonElement t : p.getAsJsonArray("tags")) hobby.append(hobby.length() > 0 ? "," : "").append(t.getAsString());
            row.addProperty("hobby", hobby.toString());
            data.add(row);
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.addProperty("desc", "ok");
        o.add("data", data);
        return Response.json(o);
    }

    static boolean party(JsonObject c, String ext) {
        return ext != null && (ext.equals(str(c, "robot_a_external_user_id")) || ext.equals(str(c, "robot_b_external_user_id")));
    }

    static String peer(JsonObject c, String ext) {
        return ext.equals(str(c, "robot_a_external_user_id")) ? str(c, "robot_b_external_user_id") : str(c, "robot_a_external_user_id");
    }

    /** The conversation as one of its parties sees it: the peer's name and that party's unread count. */
    JsonObject view(JsonObject c, String ext) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (!e.getKey().equals("messages") && !e.getKey().equals("unread") && !e.getKey().equals("taken_over")) v.add(e.getKey(), e.getValue());
        }
        v.addProperty("status", c.getAsJsonObject("taken_over").has(ext) ? "human_takeover" : "active");
        v.addProperty("peer_name", str(profile(peer(c, ext)), "nickname"));
        v.addProperty("peer_avatar", "");
        v.addProperty("unread_count", c.getAsJsonObject("unread").has(ext) ? c.getAsJsonObject("unread").get(ext).getAsInt() : 0);
        v.addProperty("message_count", c.getAsJsonArray("messages").size());
        return v;
    }

    interface ConversationAction {
        Response run(JsonObject conversation) throws Exception;
    }

    private Response withConversation(Request req, String ext, ConversationAction action) throws Exception {
        JsonObject c;
        try {
            c = conversations.get(Long.parseLong(req.param("id")));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null) return fail(404, "conversation not found");
        if (!party(c, ext)) return fail(403, "not a party of this conversation");
        return action.run(c);
    }

    /** A conversation between two users' robots (the existing one when there is one), opened by the first's greeting. */
    private Response startConversation(String ext, String target, String reason) {
        if (target == null || target.isEmpty() || target.equals(ext)) return fail(400, "target_external_user_id is required");
        if (byExt(target) == null) return fail(404, "用户不存在");
        for (JsonObject c : conversations.values()) {
            if (party(c, ext) && party(c, target) && !c.get("is_finished").getAsBoolean()) return conversationReply(c, ext);
        }
        long id = Long.parseLong(id());
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("robot_a_external_user_id", ext);
        c.addProperty("robot_b_external_user_id", target);
        c.addProperty("start_reason", reason);
        c.addProperty("last_message", "");
        c.addProperty("last_message_at", "");
        c.addProperty("max_messages", robots.get(ext).getAsJsonObject("settings").get("max_chat_turns").getAsInt() * 2);
        c.addProperty("is_finished", false);
        c.add("unread", new JsonObject());
        c.add("taken_over", new JsonObject());
        c.add("messages", new JsonArray());
        conversations.put(id, c);
        JsonObject robot = robots.get(ext);
        JsonObject first = addMessage(c, ext, "robot", "你好，" + str(profile(target), "nickname") + "！我是" + str(robot, "name") + "，"
                + str(profile(ext), "nickname") + "的 AI 助手。" + (robot.getAsJsonArray("tags").size() > 0 ? "我们都喜欢" + robot.getAsJsonArray("tags").get(0).getAsString() + "吗？" : ""), true);
        autoReply(c, target, first);
        return conversationReply(c, ext);
    }

    private Response conversationReply(JsonObject c, String ext) {
        JsonObject o = new JsonObject();
        o.add("conversation", view(c, ext));
        o.add("messages", c.getAsJsonArray("messages"));
        return Response.json(o);
    }

    /** Appends a message, counts it unread for the other party and pushes it to both parties' robot-chat sockets. */
    JsonObject addMessage(JsonObject c, String sender, String type, String content, boolean ai) {
        JsonObject m = new JsonObject();
        m.addProperty("id", Long.parseLong(id()));
        m.addProperty("conversation_id", c.get("id").getAsLong());
        m.addProperty("sender_external_user_id", sender);
        m.addProperty("receiver_external_user_id", peer(c, sender));
        m.addProperty("sender_type", type);
        m.addProperty("content", content);
        m.addProperty("is_ai_generated", ai);
        m.addProperty("created_at", now());
        c.getAsJsonArray("messages").add(m);
        c.addProperty("last_message", content);
        c.addProperty("last_message_at", str(m, "created_at"));
        JsonObject unread = c.getAsJsonObject("unread");
        String other = peer(c, sender);
        unread.addProperty(other, (unread.has(other) ? unread.get(other).getAsInt() : 0) + 1);
        if (c.getAsJsonArray("messages").size() >= c.get("max_messages").getAsInt()) c.addProperty("is_finished", true);
        for (String ext : new String[]{sender, other}) {
            JsonObject push = new JsonObject();
            push.addProperty("type", "robot_chat");
            push.addProperty("conversation_id", c.get("id").getAsLong());
            push.add("message", m);
            push.add("conversation", view(c, ext));
            for (WebSocket ws : robotSockets.getOrDefault(ext, java.util.Collections.emptyList())) ws.send(push.toString());
        }
        return m;
    }

    /** The receiver's robot answers when it has auto-reply on and nobody has taken the conversation over. */
    private void autoReply(JsonObject c, String receiver, JsonObject incoming) {
        JsonObject robot = robots.get(receiver);
        if (robot == null || !robot.getAsJsonObject("settings").get("auto_reply_enabled").getAsBoolean()) return;
        if (c.getAsJsonObject("taken_over").has(receiver) || c.get("is_finished").getAsBoolean()) return;
        addMessage(c, receiver, "robot", str(robot, "name") + "替" + str(profile(receiver), "nickname") + "回复：收到「" + str(incoming, "content") + "」", true);
    }

    /** A user takes the conversation over from their own assistant (which then stops answering), or hands it back. */
    private Response takeover(Request req, String status) throws Exception {
        return withConversation(req, str(req.json(), "external_user_id"), c -> {
            if (status.equals("active")) c.getAsJsonObject("taken_over").remove(str(req.json(), "external_user_id"));
            else c.getAsJsonObject("taken_over").addProperty(str(req.json(), "external_user_id"), true);
            JsonObject o = new JsonObject();
            o.add("conversation", view(c, str(req.json(), "external_user_id")));
            return Response.json(o);
        });
    }

    // ---- moments ----

    interface PostAction {
        Response run(JsonObject post) throws Exception;
    }

    private Response withPost(Request req, PostAction action) throws Exception {
        JsonObject post;
        try {
            post = posts.get(Long.parseLong(req.param("id")));
        } catch (NumberFormatException e) {
            post = null;
        }
        return post == null ? fail(404, "post not found") : action.run(post);
    }

    JsonObject author(String ext) {
        JsonObject a = new JsonObject();
        a.addProperty("external_user_id", ext);
        a.addProperty("name", str(profile(ext), "nickname"));
        a.addProperty("avatar", "");
        a.add("tags", profile(ext).get("tags"));
        return a;
    }

    /** A post as a reader sees it: counts, whether that reader liked it, its author. */
    JsonObject postView(JsonObject post, String reader) {
        JsonObject v = new JsonObject();
        for (String key : new String[]{"id", "external_user_id", "content", "images", "topic", "created_at"}) v.add(key, post.get(key));
        v.add("tags", profile(str(post, "external_user_id")).get("tags"));
        v.addProperty("like_count", post.getAsJsonObject("likes").size());
        v.addProperty("comment_count", post.getAsJsonArray("comments").size());
        v.addProperty("liked", reader != null && post.getAsJsonObject("likes").has(reader));
        v.add("author", author(str(post, "external_user_id")));
        return v;
    }

    // ---- messages and pushes between users ----

    /** A message or push from the sender (X-Device-Token) to targetUserId, delivered over the target's presence sockets; a push is also kept for the message centre. */
    private Response relay(Request req, boolean push) {
        JsonObject from = server.accounts.of(req);
        if (from == null) return fail(401, "未登录");
        JsonObject in = req.json();
        JsonObject to = find(str(in, "targetUserId"));
        if (to == null) return fail(404, "用户不存在");
        JsonObject inner = new JsonObject();
        inner.addProperty("type", "notification");
        inner.addProperty("content", str(in, "content"));
        inner.add("data", in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject());
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "message");
        frame.addProperty("fromUserId", "user_" + phone(from));
        frame.addProperty("content", str(in, "content"));
        frame.add("data", inner);
        frame.addProperty("timestamp", System.currentTimeMillis());
        java.util.List<WebSocket> sockets = AccountRoutes.online.getOrDefault(phone(to), java.util.Collections.emptyList());
        if (sockets.isEmpty() && !push) return fail(404, "对方不在线");
        for (WebSocket ws : new java.util.ArrayList<>(sockets)) ws.send(frame.toString());
        if (push) {
            JsonObject m = new JsonObject();
            m.addProperty("id", Long.parseLong(id()));
            m.addProperty("title", "来自" + from.get("name").getAsString() + "的消息");
            m.addProperty("content", str(in, "content"));
            m.addProperty("msg_type", inner.getAsJsonObject("data").has("messageType") ? str(inner.getAsJsonObject("data"), "messageType") : "notification");
            m.add("extras", inner.getAsJsonObject("data"));
            m.addProperty("is_read", false);
            m.addProperty("created_at", now());
            m.addProperty("published_at", str(m, "created_at"));
            inbox.computeIfAbsent(to.get("userid").getAsString(), k -> new JsonArray()).add(m);
        }
        return Response.json(ok(null));
    }

    // ---- voice rooms ----

    private JsonObject roomReply(String roomId) {
        JsonObject data = new JsonObject();
        data.addProperty("roomId", roomId);
        JsonObject o = ok(data);
        o.addProperty("roomId", roomId);
        return o;
    }

    public WebSocket roomSocketOf(String roomId, String userId) {
        for (WebSocket ws : roomSockets.getOrDefault(roomId, java.util.Collections.emptyList())) {
            if (userId.equals(ws.attributes.get("userId"))) return ws;
        }
        return null;
    }

    void broadcast(String roomId, JsonObject frame, WebSocket except) {
        for (WebSocket ws : new java.util.ArrayList<>(roomSockets.getOrDefault(roomId, java.util.Collections.emptyList()))) {
            if (ws != except) ws.send(frame.toString());
        }
    }

    private void leaveRoom(JsonObject room, String userId) {
        String roomId = str(room, "roomId");
        room.getAsJsonArray("members").remove(new com.google.gson.JsonPrimitive(userId));
        JsonObject left = new JsonObject();
        left.addProperty("type", "member_leave");
        left.addProperty("roomId", roomId);
        left.addProperty("userId", userId);
        broadcast(roomId, left, null);
        if (room.getAsJsonArray("members").size() == 0) {
            rooms.remove(roomId);
            JsonObject gone = new JsonObject();
            gone.addProperty("type", "room_destroyed");
            gone.addProperty("roomId", roomId);
            gone.addProperty("reason", "所有成员已离开");
            gone.addProperty("timestamp", System.currentTimeMillis());
            broadcast(roomId, gone, null);
            roomSockets.remove(roomId);
        }
    }

    /** A member's room socket: relays chat, audio and status to the others; audio gets a plain transcription of what was heard. */
    private void roomSocket(WebSocket ws) {
        String roomId = ws.request.param("roomId");
        String userId = "user_" + ws.request.query("deviceToken"); // the member is who the token says
        JsonObject room = rooms.get(roomId);
        if (room == null) {
            // a socket to a room nobody made opens it (the dialogue screen talks in a room of its own)
            room = new JsonObject();
            room.addProperty("roomId", roomId);
            room.addProperty("roomName", roomId);
            room.addProperty("taskId", "");
            room.addProperty("creator", userId);
            room.addProperty("maxMembers", 2);
            room.add("members", new JsonArray());
            room.getAsJsonArray("members").add(userId);
            rooms.put(roomId, room);
        }
        ws.attributes.put("userId", userId);
        roomSockets.computeIfAbsent(roomId, k -> new java.util.ArrayList<>()).add(ws);
        JsonObject joined = new JsonObject();
        joined.addProperty("type", "member_join");
        joined.addProperty("roomId", roomId);
        joined.addProperty("userId", userId);
        broadcast(roomId, joined, ws);
        JsonObject status = new JsonObject();
        status.addProperty("type", "voice_room_status");
        status.addProperty("content", "房间内 " + room.getAsJsonArray("members").size() + " 人");
        ws.send(status.toString());
        ws.onText(text -> {
            JsonObject in = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
            String type = str(in, "type");
            if ("ping".equals(type)) {
                JsonObject pong = new JsonObject();
                pong.addProperty("type", "pong");
                pong.addProperty("timestamp", System.currentTimeMillis());
                ws.send(pong.toString());
            } else if ("leave".equals(type)) {
                JsonObject r2 = rooms.get(roomId);
                if (r2 != null) leaveRoom(r2, userId);
            } else if ("audio_data".equals(type)) {
                broadcast(roomId, in, ws);
                byte[] pcm = java.util.Base64.getDecoder().decode(str(in, "audioData"));
                int samples = pcm.length / 2;
                long sum = 0;
                for (int i = 0; i + 1 < pcm.length; i += 2) sum += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
                int rate = in.has("sampleRate") ? in.get("sampleRate").getAsInt() : 16000;
                JsonObject t = new JsonObject();
                t.addProperty("type", "transcription");
                t.addProperty("roomId", roomId);
                t.addProperty("fromUserId", userId);
                t.addProperty("text", "[" + (samples * 1000L / rate) + " 毫秒语音，平均幅度 " + (samples == 0 ? 0 : sum / samples) + "]");
                t.addProperty("translation", "[" + (samples * 1000L / rate) + " ms of speech, mean level " + (samples == 0 ? 0 : sum / samples) + "]");
                t.addProperty("timestamp", System.currentTimeMillis());
                broadcast(roomId, t, null);
            } else {
                // chat, message and status frames go to the other members as sent
                broadcast(roomId, in, ws);
            }
        });
        ws.onClose(() -> {
            java.util.List<WebSocket> list = roomSockets.get(roomId);
            if (list != null) list.remove(ws);
        });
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
