/*
 * Stand-in server (stubs/server), not the app's code: customer service (online agents, upload, AI history, RAG manuals, support socket, kefu REST and SignalR hub) and the manual pages.
 * It stores and relays what the users and the agents send; it writes no answers of its own. An
 * agent is a second client: a socket at /ws?userId=<agent's userId> (agents: seed "support").
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SupportRoutes {
    /** The online/chat server's hosts (S2). */
    static final String S2 = "service.example,www.support.example,www.app-server.example,www.service.example";

    private final StandInServer server;
    private final JsonObject seed;
    /** Every chat message, in the order received. */
    public final List<JsonObject> messages = new ArrayList<>();
    /** userId -> its open support sockets. */
    public final Map<String, List<WebSocket>> online = new HashMap<>();
    /** Uploaded files by name: {type, data}. */
    private final Map<String, Object[]> uploads = new HashMap<>();
    /** The kefu system (S5). */
    public final KefuRoutes kefu;

    SupportRoutes(StandInServer server) {
        this.server = server;
        this.seed = server.seed.has("support") ? server.seed.getAsJsonObject("support") : new JsonObject();
        Routes r = server.routes;
        kefu = new KefuRoutes(r);

        // the customer-service info page: the agents
        r.jy("we.aspx", "itwid=11601", req -> {
            JsonObject out = new JsonObject();
            out.addProperty("code", 0);
            out.add("value", array("agents"));
            return Response.json(out);
        });
        r.get(S2, "/api/online", req -> {
            JsonArray users = new JsonArray();
            for (Map.Entry<String, List<WebSocket>> e : online.entrySet()) {
                if (!e.getValue().isEmpty()) users.add(e.getKey());
            }
            JsonObject out = new JsonObject();
            out.add("users", users);
            return Response.json(out);
        });
        r.post(S2, "/api/upload", req -> {
            Request.Part file = req.part("file");
            JsonObject out = new JsonObject();
            if (file == null || file.data.length == 0) {
                out.addProperty("ok", false);
                return Response.json(400, out);
            }
            String name = file.filename == null ? "" : file.filename;
            String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
            String type = file.contentType != null && file.contentType.startsWith("video/") ? "video" : "image";
            String stored = UUID.randomUUID().toString().replace("-", "") + ext;
            uploads.put(stored, new Object[]{file.contentType, file.data});
            out.addProperty("ok", true);
            out.addProperty("url", "/uploads/" + stored);
            out.addProperty("type", type);
            return Response.json(out);
        });
        r.get(S2, "/uploads/{name}", req -> {
            Object[] file = uploads.get(req.param("name"));
            return file == null ? Response.status(404) : Response.bytes(200, (byte[]) file[1], String.valueOf(file[0]));
        });
        r.get(S2, "/api/ai-history", req -> {
            String user = req.query("userId");
            JsonArray list = new JsonArray();
            for (JsonObject m : messages) {
                if (user != null && (user.equals(text(m, "senderId")) || user.equals(text(m, "receiverId")))) list.add(m);
            }
            JsonObject out = new JsonObject();
            out.add("messages", list);
            return Response.json(out);
        });
        r.socket("www.support.example", "/ws", ws -> {
            String user = ws.request.query("userId");
            String id = user == null ? "" : user;
            online.computeIfAbsent(id, k -> new ArrayList<>()).add(ws);
            ws.onClose(() -> online.getOrDefault(id, new ArrayList<>()).remove(ws));
            ws.onText(text -> relay(id, text));
        });

        // the RAG manual the chat's attachments open
        r.get(S2, "/api/v1/rag/manual/{keyvalue}", req -> {
            JsonObject manual = manual(req.param("keyvalue"));
            if (manual == null) return Response.json(404, error("no manual " + req.param("keyvalue")));
            JsonObject out = new JsonObject();
            out.addProperty("title", text(manual, "name"));
            out.addProperty("text", text(manual, "text"));
            out.add("images", manual.has("images") ? manual.get("images") : new JsonArray());
            return Response.json(out);
        });
        // the manual list of a product and a manual's page
        r.jy("we.aspx", "itjid=11640", req -> {
            JsonObject products = seed.has("manuals") ? seed.getAsJsonObject("manuals") : new JsonObject();
            JsonArray data = new JsonArray();
            JsonElement list = products.get(String.valueOf(req.query("keyvalue")));
            if (list != null) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("keyid", text(e.getAsJsonObject(), "keyid"));
                    item.addProperty("name", text(e.getAsJsonObject(), "name"));
                    data.add(item);
                }
            }
            JsonObject out = new JsonObject();
            out.add("data", data);
            return Response.json(out);
        });
        r.jy("we.aspx", "itjid=11641", req -> {
            JsonObject manual = manual(req.query("keyvalue"));
            if (manual == null) return Response.json(404, error("no manual " + req.query("keyvalue")));
            JsonObject out = new JsonObject();
            // the platform sends the page's HTML with its markup as entities
            out.addProperty("text", text(manual, "html").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            out.addProperty("mp4", text(manual, "mp4"));
            return Response.json(out);
        });
    }

    /** Stores a chat message from a support socket and hands it to the sockets of its receiver. */
    private void relay(String from, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (!m.has("senderId")) m.addProperty("senderId", from);
        if (!m.has("id")) m.addProperty("id", UUID.randomUUID().toString());
        if (text(m, "timestamp").isEmpty()) m.addProperty("timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", ""));
        String to = text(m, "receiverId").isEmpty() ? text(m, "targetAgentId") : text(m, "receiverId");
        if (!m.has("receiverId")) m.addProperty("receiverId", to);
        messages.add(m);
        for (WebSocket ws : online.getOrDefault(to, new ArrayList<>())) ws.send(m.toString());
    }

    /** A manual of seed "manuals" by its keyid. */
    private JsonObject manual(String keyid) {
        if (keyid == null || !seed.has("manuals")) return null;
        for (Map.Entry<String, JsonElement> product : seed.getAsJsonObject("manuals").entrySet()) {
            for (JsonElement e : product.getValue().getAsJsonArray()) {
                if (keyid.equals(text(e.getAsJsonObject(), "keyid"))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray array(String name) {
        return seed.has(name) ? seed.getAsJsonArray(name).deepCopy() : new JsonArray();
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return out;
    }
}
