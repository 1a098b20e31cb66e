/*
 * Stand-in server (stubs/server), not the app's code: the account routes of the low-code platform
 * (login, SMS code, register and password reset, WeChat login and phone bind, heartbeat, account
 * deletion, profile and avatar upload), the update check, the remote AI configuration, and the
 * presence server (ws /ws/user/online and /api/online/list on chat-server.example:8080).
 * No SMS is sent: a requested code is kept in
 * smsCodes, where a test reads it as the user would read the message. WeChat's sign-in service is
 * not rebuilt: wechatUsers maps an authorization code, as the WeChat app would hand it to the app,
 * to the WeChat user's openid.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AccountRoutes {
    /** The open presence sockets by device token (the user's phone once logged in). */
    public static final Map<String, List<WebSocket>> online = new HashMap<>();
    /** phone -> the last SMS code sent to it (used up by register, reset or bind). */
    public static final Map<String, String> smsCodes = new HashMap<>();
    /** WeChat authorization code -> openid (what WeChat would answer for the code). */
    public static final Map<String, String> wechatUsers = new HashMap<>();
    /** openid -> the phone it is bound to. */
    public static final Map<String, String> wechatBound = new HashMap<>();
    /** Uploaded files by "avatar/name" or "review/name". */
    public static final Map<String, byte[]> images = new HashMap<>();

    static final String IMAGE_HOSTS = "avatars.example, images.example, www.chat.example, www.app.example, "
            + "www.appserver.example, www.shop-app.example, www.service.example";
    private static final Random random = new Random();
    private static int nextFile = 1;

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
            return Response.json(login(accounts, user));
        });

        // SMS code for register, reset and the WeChat phone bind: {name: phone, time}
        Routes.Handler sendCode = req -> {
            String phone = str(req.json(), "name");
            if (phone == null || !phone.matches("[0-9-]{6,20}")) return Response.json(reply("-1", "手机号码格式不正确"));
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            StandInServer.log("  SMS to " + phone + ": " + code);
            return Response.json(reply("0", "验证码已发送"));
        };
        r.jy("phone.aspx", "mbid=1236", sendCode);
        r.jy("we.aspx", "mbid=11642", sendCode);

        // register, or set a new password for a registered phone:
        // {edMobile, edPWD, edPWD2, edCheckCode, accountType}
        r.jy("phone.aspx", "mbid=11608", req -> {
            JsonObject body = req.json();
            String phone = str(body, "edMobile");
            String pwd = str(body, "edPWD");
            String code = str(body, "edCheckCode");
            if (phone == null || pwd == null || pwd.isEmpty() || code == null || str(body, "accountType") == null) {
                return Response.json(reply("-1", "参数不完整"));
            }
            if (!pwd.equals(str(body, "edPWD2"))) return Response.json(reply("-1", "两次密码不一致"));
            if (!code.equals(smsCodes.get(phone))) return Response.json(reply("-1", "验证码错误"));
            smsCodes.remove(phone);
            JsonObject user = accounts.byPhone(phone);
            if (user == null) {
                accounts.register(phone, pwd);
                return Response.json(reply("0", "注册成功"));
            }
            user.addProperty("pwd", pwd);
            return Response.json(reply("0", "密码已重置"));
        });

        // WeChat login: ?code= ; a bound openid logs in, another asks to bind a phone (201)
        r.jy("phone.aspx", "mbid=131", req -> {
            String openid = wechatUsers.get(req.query("code"));
            if (openid == null) return Response.json(reply("-1", "微信授权码无效"));
            JsonObject user = accounts.byPhone(wechatBound.get(openid));
            if (user != null) return Response.json(login(accounts, user));
            JsonObject res = reply("201", "请绑定手机号");
            res.addProperty("openid", openid);
            res.addProperty("unionid", "u" + openid);
            res.addProperty("wxNickname", "微信用户");
            res.addProperty("wxAvatar", "");
            return Response.json(res);
        });

        // WeChat phone bind: ?code= ; {phone, smsCode, deviceId, openid, unionid}
        r.jy("phone.aspx", "mbid=132", req -> {
            JsonObject body = req.json();
            String phone = str(body, "phone");
            String openid = wechatUsers.get(req.query("code"));
            if (openid == null || !openid.equals(str(body, "openid"))) return Response.json(reply("-1", "微信授权无效"));
            if (phone == null || !String.valueOf(str(body, "smsCode")).equals(smsCodes.get(phone))) {
                return Response.json(reply("-1", "验证码错误"));
            }
            smsCodes.remove(phone);
            JsonObject user = accounts.byPhone(phone);
            if (user == null) user = accounts.register(phone, Long.toHexString(random.nextLong()));
            wechatBound.put(openid, phone);
            return Response.json(login(accounts, user));
        });

        // heartbeat: 0 while the session is current, -1 when it was replaced or has ended
        r.jy("phone.aspx", "mbid=11604", req -> {
            String itsid = req.query("itsid");
            if (accounts.bySession(itsid) != null) return Response.json(reply("0", "在线"));
            return Response.json(reply("-1", accounts.replaced(itsid) ? "账号已在其他设备登录" : "登录已失效"));
        });

        // account deletion
        r.jy("phone.aspx", "mbid=11676", req -> {
            JsonObject user = accounts.bySession(req.query("itsid"));
            if (user == null) return Response.json(reply("-1", "登录已失效"));
            String phone = user.get("phone").getAsString();
            accounts.logout(req.query("itsid"));
            accounts.users.remove(phone);
            wechatBound.values().remove(phone);
            return Response.json(reply("0", "账号已注销"));
        });

        // profile: {name, url}
        r.jy("phone.aspx", "mbid=11634", req -> {
            JsonObject user = accounts.bySession(req.query("itsid"));
            if (user == null) return Response.json(reply("-1", "登录已失效"));
            String name = str(req.json(), "name");
            if (name == null || name.trim().isEmpty()) return Response.json(reply("-1", "昵称不能为空"));
            user.addProperty("name", name.trim());
            String url = str(req.json(), "url");
            if (url != null && images.containsKey("avatar/" + url)) user.addProperty("avatar", url);
            return Response.json(reply("0", "保存成功"));
        });

        // upload: multipart "file" and "filepath" (images\avatar or images\review) -> the file name
        r.jy("phone.aspx", "mbid=11635", req -> {
            if (accounts.bySession(req.query("itsid")) == null) return Response.json(reply("-1", "登录已失效"));
            Request.Part file = req.part("file");
            Request.Part path = req.part("filepath");
            String folder = path == null ? "" : path.text().replace('\\', '/');
            if (file == null || file.data.length == 0 || !folder.matches("images/(avatar|review)")) {
                return Response.json(reply("-1", "上传失败"));
            }
            String name = System.currentTimeMillis() + "_" + nextFile++ + (file.filename != null && file.filename.endsWith(".png") ? ".png" : ".jpg");
            images.put(folder.substring(7) + "/" + name, file.data);
            return Response.text(name);
        });
        r.get(IMAGE_HOSTS, "/jy/wxuser/116/images/{folder}/{name}", req -> {
            byte[] data = images.get(req.param("folder") + "/" + req.param("name"));
            if (data == null) return Response.status(404);
            return Response.bytes(200, data, req.param("name").endsWith(".png") ? "image/png" : "image/jpeg");
        });

        // update check and its download page
        r.jy("phone.aspx", "mbid=11306", req -> Response.json(server.seed.getAsJsonObject("appVersion")));
        r.get("www.update-server.example", "/jy/download.html", req -> Response.html(
                "<html><body><h1>下载最新版本 v" + server.seed.getAsJsonObject("appVersion").get("versionName").getAsString()
                        + "</h1></body></html>"));

        // remote AI configuration
        r.get("www.vendor.example", "/jy/app-ai-config.txt", req -> Response.text(server.seed.getAsJsonObject("aiConfig").toString()));

        // presence: one socket a device; ping or heartbeat -> pong; a newer login of the user kicks
        // the sockets of the session it replaced
        r.socket("chat-server.example", "/ws/user/online", ws -> {
            String token = ws.request.query("deviceToken");
            if (token == null || token.isEmpty()) {
                ws.close(1008, "deviceToken required");
                return;
            }
            ws.attributes.put("userId", String.valueOf(ws.request.query("userId")));
            String session = accounts.current.get(token);
            if (session != null) ws.attributes.put("itsid", session);
            online.computeIfAbsent(token, k -> new ArrayList<>()).add(ws);
            ws.onText(text -> {
                String type = str(parse(text), "type");
                if ("ping".equals(type) || "heartbeat".equals(type)) {
                    JsonObject pong = new JsonObject();
                    pong.addProperty("type", "pong");
                    pong.addProperty("timestamp", System.currentTimeMillis());
                    ws.send(pong.toString());
                }
            });
            ws.onClose(() -> {
                List<WebSocket> list = online.get(token);
                if (list != null && list.remove(ws) && list.isEmpty()) online.remove(token);
            });
        });
        r.get("chat-server.example", "/api/online/list", req -> {
            int page = Math.max(1, parseInt(req.query("page"), 1));
            int size = Math.max(1, parseInt(req.query("size"), 50));
            JsonArray all = new JsonArray();
            for (Map.Entry<String, List<WebSocket>> e : online.entrySet()) {
                JsonObject u = new JsonObject();
                u.addProperty("userId", String.valueOf(e.getValue().get(0).attributes.get("userId")));
                u.addProperty("deviceToken", e.getKey());
                u.addProperty("online", true);
                all.add(u);
            }
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) list.add(all.get(i));
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("total", all.size());
            JsonObject res = new JsonObject();
            res.addProperty("code", 0);
            res.add("data", data);
            return Response.json(res);
        });
    }

    /**
     * Logs the user in (a new session, which ends the older ones), tells the presence sockets of
     * the replaced session that they were kicked, and returns the login fields.
     */
    public static JsonObject login(Accounts accounts, JsonObject user) {
        String phone = user.get("phone").getAsString();
        String itsid = accounts.login(user);
        for (WebSocket ws : new ArrayList<>(online.getOrDefault(phone, new ArrayList<>()))) {
            Object session = ws.attributes.get("itsid");
            if (session != null && !session.equals(itsid)) {
                JsonObject kicked = new JsonObject();
                kicked.addProperty("type", "kicked");
                kicked.addProperty("reason", "您的账号已在其他设备登录");
                ws.send(kicked.toString());
            }
        }
        JsonObject res = reply("1", "登录成功");
        res.addProperty("itsid", itsid);
        res.addProperty("login", phone);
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
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static JsonObject parse(String text) {
        try {
            return com.google.gson.JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
