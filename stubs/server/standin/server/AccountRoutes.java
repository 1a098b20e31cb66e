/*
 * Stand-in server (stubs/server), not the app's code: the account routes of the low-code platform
 * (login, SMS code, register, WeChat bind, heartbeat, logout, profile), the update check and the
 * remote AI configuration (issue: stand-in server and account jobs).
 */
package standin.server;

import com.google.gson.JsonObject;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(StandInServer server) {
        Routes r = server.routes;
        Accounts accounts = server.accounts;

        // password login: {name, pwd, deviceId} -> {code, desc, itsid, login, name, userid, avatar}
        r.jy("phone.aspx", "mbid=10300", req -> {
            JsonObject body = req.json();
            JsonObject user = accounts.byPhone(str(body, "name"));
            if (user == null || !user.get("pwd").getAsString().equals(str(body, "pwd"))) {
                return Response.json(reply("100", "用户名或密码错误"));
            }
            return Response.json(loginReply(accounts, user));
        });
    }

    /** The login fields of a user with a new session. */
    static JsonObject loginReply(Accounts accounts, JsonObject user) {
        JsonObject res = reply("1", "登录成功");
        res.addProperty("itsid", accounts.login(user));
        res.addProperty("login", user.get("phone").getAsString());
        res.addProperty("name", user.get("name").getAsString());
        res.addProperty("userid", user.get("userid").getAsString());
        res.addProperty("avatar", user.get("avatar").getAsString());
        return res;
    }

    static JsonObject reply(String code, String desc) {
        JsonObject res = new JsonObject();
        res.addProperty("code", code);
        res.addProperty("desc", desc);
        return res;
    }

    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
