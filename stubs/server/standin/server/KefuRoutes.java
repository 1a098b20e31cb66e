/*
 * Stand-in server (stubs/server), not the app's code: the kefu customer-service system under /kefu
 * (accounts with bearer tokens, conversations, messages over REST, and the SignalR JSON hub at
 * /kefu/chathub, records ended by 0x1E), part of SupportRoutes. An agent
 * is a second client: an account registered with role "Agent" that is connected to the hub. A new
 * conversation goes to a connected agent (Active) or waits (Waiting); each message is stored and
 * sent as ReceiveMessage to the conversation's customer, its agent and the connections that joined
 * it, the sender's own connections left out. It writes no answers of its own.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs an in-memory chat service over REST and a SignalR JSON hub, with all state held in the
 * public maps and lists and numbered from one shared counter for users, conversations and
 * messages. A WebSocket joins the hub only after its handshake record arrives with a valid
 * access_token. After that, its invocations can join a conversation or post to it, and each posted
 * message is pushed to the other members' connections as a ReceiveMessage invocation.
 */
public final class KefuRoutes {
    static final String HOSTS = "service.example,support.example,kefu.example,api.example";
    private static final String RS = "\u001e";

    /** username -> {userId, username, password, displayName, role} */
    public final Map<String, JsonObject> users = new HashMap<>();
    /** token -> username */
    public final Map<String, String> tokens = new HashMap<>();
    /** id -> ConversationDto */
    public final Map<Integer, JsonObject> conversations = new HashMap<>();
    /** Every message (ChatMessage), in the order received. */
    public final List<JsonObject> messages = new ArrayList<>();
    private final List<WebSocket> hub = new ArrayList<>();
    private int nextId = 1;

    KefuRoutes(Routes r) {
        r.post(HOSTS, "/kefu/api/auth/register", req -> {
            JsonObject body = req.json();
            String name = text(body, "username");
            if (name.isEmpty() || text(body, "password").isEmpty()) return Response.json(400, error("username and password needed"));
            if (users.containsKey(name)) return Response.json(409, error("用户名已存在"));
            JsonObject user = new JsonObject();
            user.addProperty("userId", nextId++);
            user.addProperty("username", name);
            user.addProperty("password", text(body, "password"));
            user.addProperty("displayName", text(body, "displayName").isEmpty() ? name : text(body, "displayName"));
            user.addProperty("role", text(body, "role").isEmpty() ? "Customer" : text(body, "role"));
            users.put(name, user);
            return Response.json(auth(user));
        });
        r.post(HOSTS, "/kefu/api/auth/login", req -> {
            JsonObject body = req.json();
            JsonObject user = users.get(text(body, "username"));
            if (user == null || !text(user, "password").equals(text(body, "password"))) return Response.json(401, error("用户名或密码错误"));
            return Response.json(auth(user));
        });
        r.get(HOSTS, "/kefu/api/auth/me", req -> {
            JsonObject user = bearer(req.header("Authorization"));
            return user == null ? Response.json(401, error("未登录")) : Response.json(profile(user));
        });
        r.post(HOSTS, "/kefu/api/conversations", req -> {
            JsonObject user = bearer(req.header("Authorization"));
            if (user == null) return Response.json(401, error("未登录"));
            JsonObject agent = null;
            for (WebSocket ws : hub) {
                JsonObject u = (JsonObject) ws.attributes.get("user");
                if ("Agent".equals(text(u, "role"))) agent = u;
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId++);
            c.addProperty("customerId", user.get("userId").getAsInt());
            c.addProperty("customerName", text(user, "displayName"));
            c.add("agentName", agent == null ? JsonNull.INSTANCE : agent.get("displayName"));
            c.add("agentId", agent == null ? JsonNull.INSTANCE : agent.get("userId"));
            c.addProperty("status", agent == null ? "Waiting" : "Active");
            c.addProperty("subject", text(req.json(), "subject"));
            c.addProperty("unreadCount", 0);
            c.addProperty("createdAt", now());
            c.add("closedAt", JsonNull.INSTANCE);
            c.add("assignedAt", agent == null ? JsonNull.INSTANCE : c.get("createdAt"));
            conversations.put(c.get("id").getAsInt(), c);
            return Response.json(c);
        });
        r.get(HOSTS, "/kefu/api/messages/{id}", req -> {
            JsonObject user = bearer(req.header("Authorization"));
            JsonObject c = conversations.get(Integer.valueOf(req.param("id")));
            if (user == null || c == null || !member(c, user)) return Response.json(user == null ? 401 : 404, error("无此会话"));
            List<JsonObject> of = new ArrayList<>();
            for (JsonObject m : messages) if (m.get("conversationId").getAsInt() == c.get("id").getAsInt()) of.add(m);
            int count = req.query("count") == null ? of.size() : Integer.parseInt(req.query("count"));
            JsonArray out = new JsonArray();
            for (JsonObject m : of.subList(Math.max(0, of.size() - count), of.size())) out.add(m);
            return Response.json(out);
        });
        r.post(HOSTS, "/kefu/api/messages/{id}", req -> {
            JsonObject user = bearer(req.header("Authorization"));
            JsonObject c = conversations.get(Integer.valueOf(req.param("id")));
            if (user == null || c == null || !member(c, user)) return Response.json(user == null ? 401 : 404, error("无此会话"));
            return Response.json(send(c, user, text(req.json(), "content")));
        });
        r.socket(HOSTS, "/kefu/chathub", ws -> {
            JsonObject user = tokens.containsKey(ws.request.query("access_token")) ? users.get(tokens.get(ws.request.query("access_token"))) : null;
            StringBuilder buffer = new StringBuilder();
            ws.onText(text -> {
                buffer.append(text);
                for (int end = buffer.indexOf(RS); end >= 0; end = buffer.indexOf(RS)) {
                    String record = buffer.substring(0, end);
                    buffer.delete(0, end + 1);
                    if (!record.isEmpty()) record(ws, user, JsonParser.parseString(record).getAsJsonObject());
                }
            });
            ws.onClose(() -> hub.remove(ws));
        });
    }

    /** One SignalR record from a hub connection. */
    private void record(WebSocket ws, JsonObject user, JsonObject frame) {
        // Any record without a "type" counts as the handshake, and its "protocol" and "version"
        // are not read, unlike a SignalR server, which answers an unsupported protocol with an
        // error.
        if (!frame.has("type")) {
            // the handshake
            if (user == null) {
                ws.send("{\"error\":\"Unauthorized\"}" + RS);
                ws.close(1008, "unauthorized");
            } else {
                ws.attributes.put("user", user);
                hub.add(ws);
                ws.send("{}" + RS);
            }
            return;
        }
        // Only Close (7) and Invocation (1) records are acted on, and this hub never sends Ping
        // (6) records itself, unlike a SignalR server, which sends keep-alive pings by default so
        // that an idle client does not hit its server timeout.
        int type = frame.get("type").getAsInt();
        if (type == 7) {
            ws.close(1000, "");
        } else if (type == 1 && user != null) {
            JsonArray args = frame.getAsJsonArray("arguments");
            String target = text(frame, "target");
            JsonObject c = args != null && args.size() > 0 ? conversations.get(args.get(0).getAsInt()) : null;
            String error = null;
            if (c == null || !member(c, user)) {
                error = "无此会话";
            } else if ("JoinConversation".equals(target)) {
                ws.attributes.put("conversation" + c.get("id").getAsInt(), true);
            } else if ("SendMessage".equals(target) && args.size() > 1) {
                send(c, user, args.get(1).getAsString());
            } else {
                error = "未知方法 " + target;
            }
            if (frame.has("invocationId")) {
                JsonObject done = new JsonObject();
                done.addProperty("type", 3);
                done.add("invocationId", frame.get("invocationId"));
                if (error != null) done.addProperty("error", error);
                ws.send(done + RS);
            }
        }
    }

    /** Stores a text message and sends it to the conversation's other connections. */
    private JsonObject send(JsonObject c, JsonObject user, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId++);
        m.addProperty("type", "Text");
        m.addProperty("content", content);
        m.add("senderId", user.get("userId"));
        m.addProperty("senderName", text(user, "displayName"));
        m.addProperty("senderRole", "Agent".equals(text(user, "role")) ? "Agent" : "Customer");
        m.addProperty("sentAt", now());
        m.add("conversationId", c.get("id"));
        messages.add(m);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", 1);
        frame.addProperty("target", "ReceiveMessage");
        JsonArray args = new JsonArray();
        args.add(m);
        frame.add("arguments", args);
        for (WebSocket ws : new ArrayList<>(hub)) {
            JsonObject u = (JsonObject) ws.attributes.get("user");
            if (!u.get("userId").equals(user.get("userId")) && (member(c, u) || ws.attributes.containsKey("conversation" + c.get("id").getAsInt()))) ws.send(frame + RS);
        }
        return m;
    }

    private static boolean member(JsonObject c, JsonObject user) {
        JsonElement id = user.get("userId");
        return id.equals(c.get("customerId")) || id.equals(c.get("agentId"));
    }

    private JsonObject bearer(String header) {
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        return token != null && tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
    }

    private JsonObject auth(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, text(user, "username"));
        JsonObject out = profile(user);
        out.addProperty("token", token);
        return out;
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("password");
        return out;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String text(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return out;
    }
}
