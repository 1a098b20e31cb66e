/*
 * Stand-in server (stubs/server), not the app's code: the accounts of the low-code platform that
 * every part of the stand-in shares: users by phone, their sessions (itsid), one current session a
 * user (a new login ends the older ones, which the heartbeat then reports as logged in elsewhere).
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Accounts {
    private final StandInServer server;
    /** phone -> user {phone, pwd, userid, name, nickname, avatar} */
    public final Map<String, JsonObject> users = new HashMap<>();
    /** itsid -> phone, for every session ever opened */
    public final Map<String, String> sessions = new HashMap<>();
    /** phone -> the user's current itsid */
    public final Map<String, String> current = new HashMap<>();
    private int nextUserId = 10001;

    Accounts(StandInServer server) {
        this.server = server;
    }

    /** A new user, or null when the phone is taken. */
    public JsonObject register(String phone, String password) {
        if (users.containsKey(phone)) return null;
        JsonObject user = new JsonObject();
        user.addProperty("phone", phone);
        user.addProperty("pwd", password);
        user.addProperty("userid", String.valueOf(nextUserId++));
        user.addProperty("name", phone);
        user.addProperty("avatar", "");
        users.put(phone, user);
        return user;
    }

    public JsonObject byPhone(String phone) {
        return phone == null ? null : users.get(phone);
    }

    /** Opens a session for the user and ends the user's others; returns its itsid. */
    public String login(JsonObject user) {
        String itsid = UUID.randomUUID().toString().replace("-", "");
        String phone = user.get("phone").getAsString();
        sessions.put(itsid, phone);
        current.put(phone, itsid);
        return itsid;
    }

    /** The user of a current session, or null (unknown, ended or logged out). */
    public JsonObject bySession(String itsid) {
        String phone = itsid == null ? null : sessions.get(itsid);
        return phone != null && itsid.equals(current.get(phone)) ? users.get(phone) : null;
    }

    /** True when the session existed and another login has since replaced it. */
    public boolean replaced(String itsid) {
        String phone = itsid == null ? null : sessions.get(itsid);
        return phone != null && current.containsKey(phone) && !itsid.equals(current.get(phone));
    }

    public void logout(String itsid) {
        String phone = itsid == null ? null : sessions.get(itsid);
        if (phone != null && itsid.equals(current.get(phone))) current.remove(phone);
    }

    /** The user a request speaks for: its itsid, else its X-Device-Token (the phone once logged in). */
    public JsonObject of(Request req) {
        JsonObject user = bySession(req.query("itsid"));
        return user != null ? user : byPhone(req.header("X-Device-Token"));
    }
}
