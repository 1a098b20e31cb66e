/*
 * Stand-in server (stubs/server), not the app's code: shop, orders, addresses, pay and express.
 * The low-code shop pages (products, banner, order lines, orders and their lists by state,
 * addresses, reviews, refunds, uploads) keep each user's state in memory, seeded from the "shop"
 * section of seed.json. Orders move as a shop moves them: submitted (1, to pay), cancelled (0),
 * confirmed received (3, to review), reviewed; a refund takes the states the app sends.
 * Payment is not rebuilt: the pay-order creation records the payment and answers with an order
 * string, and nothing here ever sets a payment or an order to paid; paying (4) and shipping (9)
 * are the pay provider's and the merchant's, which only a test plays by changing an order.
 * The express host answers the tracking of the orders shipped with an express number and of the
 * other parcels its couriers took in (which a test registers, playing the courier).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopRoutes {
    private final StandInServer server;
    private final JsonObject seed;
    /** product id -> product (list fields, detail fields, specs, skus, "say" reviews) */
    public final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** phone -> the user's orders, newest first */
    public final Map<String, List<JsonObject>> orders = new HashMap<>();
    /** phone -> the user's addresses */
    public final Map<String, List<JsonObject>> addresses = new HashMap<>();
    /** phone -> the order lines (10604) that the user's next order (122) takes */
    public final Map<String, JsonArray> lines = new HashMap<>();
    /** the pay orders created, by OutTradeNo: {provider, amount, subject, paid} */
    public final Map<String, JsonObject> payments = new LinkedHashMap<>();
    /** parcels the couriers took in besides the shop's shipments (e.g. returns), by express number: tracking data */
    public final Map<String, JsonObject> parcels = new HashMap<>();
    private long nextOrder = 2026000000001L;
    private int nextKey = 1;

    ShopRoutes(StandInServer server) {
        this.server = server;
        seed = server.seed.has("shop") ? server.seed.getAsJsonObject("shop") : new JsonObject();
        if (seed.has("products")) {
            for (JsonElement p : seed.getAsJsonArray("products")) {
                products.put(p.getAsJsonObject().get("id").getAsString(), p.getAsJsonObject().deepCopy());
            }
        }
        Routes r = server.routes;
        r.jy("we.aspx", "itjid=11600", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("looppic", str(seed, "looppic"));
            return Response.json(o);
        });
        r.jy("we.aspx", "itjid=5035", this::productList);
        r.jy("we.aspx", "itcid=11610", this::productDetail);
        // the checkout's switch of the QR and back views: "0" shows them
        r.jy("we.aspx", "itjid=11645", req -> ok("status", "0"));
        r.jy("phone.aspx", "mbid=10627", req -> user(req, u -> {
            lines.put(phone(u), new JsonArray());
            return ok("orderno", String.valueOf(nextOrder));
        }));
        r.jy("phone.aspx", "mbid=10604", req -> user(req, u -> addLine(u, req.json())));
        r.jy("phone.aspx", "mbid=122", req -> user(req, u -> submit(u, req.json())));
        r.jy("we.aspx", "itcid=11627", req -> user(req, u -> list(u, "1")));
        r.jy("we.aspx", "itcid=11628", req -> user(req, u -> list(u, "4", "9", "refund")));
        r.jy("we.aspx", "itcid=11629", req -> user(req, u -> list(u, "3")));
        r.jy("we.aspx", "itcid=11652", req -> {
            JsonObject order = findOrder(req.query("orderid"));
            return orderList(order == null ? new ArrayList<>() : List.of(order));
        });
        r.jy("we.aspx", "itcid=11642", req -> {
            JsonObject order = findOrder(req.query("order_no"));
            if (order == null) return fail("无此订单");
            JsonObject o = order.deepCopy();
            o.addProperty("code", "0");
            return Response.json(o);
        });
        r.jy("we.aspx", "itcid=11666", req -> user(req, u -> {
            JsonObject order = findOrder(u, req.query("orderNo"));
            JsonObject o = new JsonObject();
            JsonArray value = new JsonArray();
            if (order != null) {
                JsonObject v = new JsonObject();
                v.addProperty("receiver", str(order, "username"));
                v.addProperty("phone", str(order, "phone"));
                v.addProperty("address", str(order, "address"));
                v.addProperty("expressNo", str(order, "express_no"));
                v.addProperty("expressCorp", str(order, "express_corp"));
                value.add(v);
            }
            o.add("value", value);
            return Response.json(o);
        }));
        r.jy("we.aspx", "itcid=11661", req -> {
            JsonObject o = new JsonObject();
            JsonArray value = new JsonArray();
            if (seed.has("returnAddress")) value.add(seed.get("returnAddress"));
            o.add("value", value);
            return Response.json(o);
        });
        r.jy("phone.aspx", "mbid=11614", req -> user(req, u -> move(u, req.query("keyvalue"), "9", "3", "订单未发货，不能确认收货")));
        r.jy("phone.aspx", "mbid=11677", req -> user(req, u -> move(u, str(req.json(), "MCode"), "1", "0", "订单已付款，不能取消")));
        r.jy("we.aspx", "itcid=10606", req -> user(req, u -> {
            JsonObject o = new JsonObject();
            o.addProperty("code", "0");
            JsonArray data = new JsonArray();
            addresses.getOrDefault(phone(u), new ArrayList<>()).forEach(data::add);
            o.add("data", data);
            return Response.json(o);
        }));
        r.jy("phone.aspx", "mbid=11611", req -> user(req, u -> {
            JsonObject a = req.json();
            for (String f : new String[]{"username", "phone", "province", "city", "district", "street", "address"}) {
                if (str(a, f).isEmpty()) return fail("地址信息不完整");
            }
            if (str(a, "keyid").isEmpty()) a.addProperty("keyid", "A" + nextKey++);
            List<JsonObject> list = addresses.computeIfAbsent(phone(u), k -> new ArrayList<>());
            list.removeIf(x -> str(x, "keyid").equals(str(a, "keyid")));
            list.add(a);
            return ok("keyid", str(a, "keyid"));
        }));
        r.jy("phone.aspx", "mbid=11612", req -> user(req, u -> {
            List<JsonObject> list = addresses.getOrDefault(phone(u), new ArrayList<>());
            return list.removeIf(x -> str(x, "keyid").equals(req.query("keyvalue"))) ? ok(null, null) : fail("无此地址");
        }));
        r.jy("phone.aspx", "mbid=11666", req -> user(req, u -> review(u, req.form())));
        r.jy("phone.aspx", "mbid=11671", req -> {
            JsonObject order = findOrder(req.form().get("MCode"));
            if (order == null) return fail("无此订单");
            order.addProperty("reviewed", true);
            return ok(null, null);
        });
        r.jy("phone.aspx", "mbid=11672", req -> user(req, u -> {
            JsonObject body = req.json();
            JsonObject order = findOrder(u, str(body, "order_no"));
            if (order == null) return fail("无此订单");
            if (!"4".equals(str(order, "order_status")) && !"9".equals(str(order, "order_status"))) return fail("该订单不能申请退款");
            for (String f : body.keySet()) order.add(f, body.get(f));
            order.addProperty("refund_status", "1");
            order.addProperty("apply_time", now());
            return ok(null, null);
        }));
        r.jy("phone.aspx", "mbid=11673", req -> user(req, u -> refundState(u, "refund_no", req.json())));
        r.jy("phone.aspx", "mbid=11674", req -> user(req, u -> refundState(u, "refund_no", req.json())));
        r.jy("phone.aspx", "mbid=11675", req -> user(req, u -> refundState(u, "order_no", req.json())));
        r.post("www.app-service.example", "/PayAPI/api/alipay/create", req -> payOrder(req, "alipay"));
        r.post("pay.shop.example", "/PayAPI/api/wechatpay/create", req -> payOrder(req, "wechatpay"));
        r.post("express.example, www.app-service.example", "/ExpressQuery/api/express/track", this::track);
        r.get(Routes.ANY, "/jy/shop/{name}", req -> picture(req.param("name")));
    }

    private interface UserHandler {
        Response handle(JsonObject user) throws Exception;
    }

    /** Serves the request for its user; a request without a current session is refused (401). */
    private Response user(Request req, UserHandler h) throws Exception {
        JsonObject u = server.accounts.of(req);
        if (u == null) {
            Response refused = fail("请先登录");
            refused.status = 401;
            return refused;
        }
        return h.handle(u);
    }

    private Response productList(Request req) {
        JsonArray goods = new JsonArray();
        if (seed.has("categories")) {
            for (JsonElement c : seed.getAsJsonArray("categories")) {
                JsonObject cat = new JsonObject();
                cat.addProperty("text", str(c.getAsJsonObject(), "text"));
                JsonArray children = new JsonArray();
                for (JsonElement id : c.getAsJsonObject().getAsJsonArray("products")) {
                    JsonObject p = products.get(id.getAsString());
                    JsonObject item = new JsonObject();
                    for (String f : new String[]{"id", "name", "desc", "price", "yprice", "sale", "type", "image", "num"}) {
                        if (p.has(f)) item.add(f, p.get(f));
                    }
                    children.add(item);
                }
                cat.add("children", children);
                goods.add(cat);
            }
        }
        return goods(goods);
    }

    private Response productDetail(Request req) {
        JsonObject p = products.get(req.query("keyvalue"));
        if (p == null) return fail("无此商品");
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.add("data", p);
        return Response.json(o);
    }

    /** An order line for the user's next order; the line's code is a product id or a SKU code. */
    private Response addLine(JsonObject u, JsonObject body) {
        String code = str(body, "MCODE");
        JsonObject p = productOf(code);
        if (p == null) return fail("无此商品");
        String price = str(p, "price");
        if (p.has("skus")) {
            for (JsonElement s : p.getAsJsonArray("skus")) {
                if (code.equals(str(s.getAsJsonObject(), "skuCode"))) price = str(s.getAsJsonObject(), "price");
            }
        }
        int num = Math.max(1, body.has("NUM") ? body.get("NUM").getAsInt() : 1);
        JsonObject line = new JsonObject();
        line.addProperty("code", code);
        line.addProperty("productName", str(p, "name"));
        line.addProperty("price", price);
        line.addProperty("num", String.valueOf(num));
        line.addProperty("total_amt", money(Double.parseDouble(price) * num));
        line.addProperty("imageUrl", str(p, "image"));
        line.addProperty("spec", str(body, "spec"));
        // the buyer's review of the line, once written
        line.addProperty("text", "");
        lines.computeIfAbsent(phone(u), k -> new JsonArray()).add(line);
        return ok(null, null);
    }

    /** The order of the user's waiting lines, to pay (status 1), at the address given. */
    private Response submit(JsonObject u, JsonObject body) {
        JsonArray items = lines.remove(phone(u));
        if (items == null || items.size() == 0) return fail("没有要结算的商品");
        for (String f : new String[]{"username", "phone", "address"}) {
            if (str(body, f).isEmpty()) return fail("请填写收货地址");
        }
        double total = 0;
        int num = 0;
        for (JsonElement i : items) {
            total += Double.parseDouble(str(i.getAsJsonObject(), "total_amt"));
            num += Integer.parseInt(str(i.getAsJsonObject(), "num"));
        }
        String id = String.valueOf(nextOrder++);
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("code", id);
        order.addProperty("order_status", "1");
        order.addProperty("order_type", "1");
        order.addProperty("time", now());
        order.addProperty("total_amt", money(total));
        order.addProperty("num", String.valueOf(num));
        order.addProperty("username", str(body, "username"));
        order.addProperty("phone", str(body, "phone"));
        order.addProperty("address", str(body, "address"));
        order.addProperty("note", str(body, "NOTE"));
        // the amount the app gave for the order
        order.addProperty("amt", str(body, "AMT"));
        order.addProperty("express_corp", "");
        order.addProperty("express_no", "");
        order.addProperty("kaipiao", "");
        order.addProperty("refund_no", "");
        order.addProperty("refund_status", "");
        order.addProperty("refund_type", "");
        order.addProperty("reviewed", false);
        order.add("children", items);
        orders.computeIfAbsent(phone(u), k -> new ArrayList<>()).add(0, order);
        return ok("orderno", id);
    }

    /** The user's orders in the given states ("refund": those with a refund on record). */
    private Response list(JsonObject u, String... states) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : orders.getOrDefault(phone(u), new ArrayList<>())) {
            String s = str(o, "order_status");
            boolean refund = !str(o, "refund_no").isEmpty() && !"0".equals(str(o, "refund_status"));
            for (String want : states) {
                if (want.equals(s) || want.equals("refund") && refund) {
                    out.add(o);
                    break;
                }
            }
        }
        return orderList(out);
    }

    private static Response orderList(List<JsonObject> list) {
        JsonArray goods = new JsonArray();
        list.forEach(goods::add);
        return goods(goods);
    }

    /** The pages' list reply: code "1" and the rows under result.goods. */
    private static Response goods(JsonArray goods) {
        JsonObject result = new JsonObject();
        result.add("goods", goods);
        JsonObject o = new JsonObject();
        o.addProperty("code", "1");
        o.add("result", result);
        return Response.json(o);
    }

    private Response move(JsonObject u, String orderId, String from, String to, String refusal) {
        JsonObject order = findOrder(u, orderId);
        if (order == null) return fail("无此订单");
        if (!from.equals(str(order, "order_status"))) return fail(refusal);
        order.addProperty("order_status", to);
        if (to.equals("3")) order.addProperty("received_time", now());
        return ok(null, null);
    }

    private Response review(JsonObject u, Map<String, String> form) {
        JsonObject order = findOrder(u, form.get("MCode"));
        JsonObject p = productOf(form.getOrDefault("code", ""));
        if (order == null || p == null) return fail("无此订单");
        if (!"3".equals(str(order, "order_status"))) return fail("订单未完成，不能评价");
        String score = form.getOrDefault("Mscore", "5");
        JsonObject say = new JsonObject();
        say.addProperty("UserID", u.get("userid").getAsString());
        say.addProperty("UserName", u.get("name").getAsString());
        say.addProperty("Mscore", score.isEmpty() ? "5" : score);
        say.addProperty("BuyerSay", form.getOrDefault("BuyerSay", ""));
        say.addProperty("Sdate", now());
        String imgs = form.getOrDefault("BuyerImg", "");
        StringBuilder urls = new StringBuilder();
        for (String f : imgs.split(",")) {
            if (f.isEmpty()) continue;
            if (urls.length() > 0) urls.append(',');
            urls.append("https://www.shop-app.example/jy/wxuser/116/images/review/").append(f);
        }
        say.addProperty("BuyerImg", urls.toString());
        say.addProperty("UserImg", str(u, "avatar"));
        for (JsonElement line : order.getAsJsonArray("children")) {
            if (str(line.getAsJsonObject(), "code").equals(form.get("code"))) line.getAsJsonObject().addProperty("text", say.get("BuyerSay").getAsString());
        }
        if (!p.has("say")) p.add("say", new JsonArray());
        p.getAsJsonArray("say").add(say);
        return ok(null, null);
    }

    /** A refund's new state (and return waybill) as the app sends it, found by refund or order number. */
    private Response refundState(JsonObject u, String key, JsonObject body) {
        for (JsonObject o : orders.getOrDefault(phone(u), new ArrayList<>())) {
            if (!str(body, key).isEmpty() && str(body, key).equals(str(o, key.equals("order_no") ? "id" : key))) {
                if (str(o, "refund_no").isEmpty()) return fail("没有退款申请");
                for (String f : body.keySet()) if (!f.equals(key)) o.add(f, body.get(f));
                if (body.has("return_express_no")) o.addProperty("refund_status", "3");
                return ok(null, null);
            }
        }
        return fail("无此退款");
    }

    private Response payOrder(Request req, String provider) {
        JsonObject body = req.json();
        String no = str(body, "OutTradeNo");
        JsonObject res = new JsonObject();
        if (findOrder(no) == null) {
            res.addProperty("success", false);
            res.addProperty("message", "订单不存在");
            return Response.json(res);
        }
        JsonObject pay = new JsonObject();
        pay.addProperty("provider", provider);
        pay.addProperty("amount", str(body, "TotalAmount"));
        pay.addProperty("subject", str(body, "Subject"));
        pay.addProperty("paid", false);
        payments.put(no, pay);
        res.addProperty("success", true);
        if (provider.equals("alipay")) {
            // Alipay's app order string is signed and carries the trade number, amount and subject
            // inside its business content, together with the app id and other fields. This one is
            // an unsigned query string holding only those three values.
            res.addProperty("data", "out_trade_no=" + no + "&total_amount=" + str(body, "TotalAmount") + "&subject=" + str(body, "Subject"));
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("appId", "YOUR_WECHAT_APP_ID");
            data.addProperty("partnerId", "standin");
            data.addProperty("prepayId", "wx" + no);
            data.addProperty("packageValue", "Sign=WXPay");
            data.addProperty("nonceStr", Long.toHexString(no.hashCode()));
            data.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            // Where WeChat Pay's app payment parameters carry the real app id and a signature
            // computed over the other fields, this reply gives a placeholder app id and a fixed
            // sign.
            data.addProperty("sign", "standin");
            res.add("data", data);
        }
        return Response.json(res);
    }

    /** The traces of a shipped order: picked up when shipped, signed for when received. */
    private Response track(Request req) {
        String no = str(req.json(), "expressNo");
        JsonObject res = new JsonObject();
        for (List<JsonObject> list : orders.values()) {
            for (JsonObject o : list) {
                if (no.isEmpty() || !no.equals(str(o, "express_no"))) continue;
                boolean received = "3".equals(str(o, "order_status"));
                JsonArray traces = new JsonArray();
                if (received) traces.add(trace(str(o, "received_time"), "已签收，签收人：" + str(o, "username")));
                traces.add(trace(str(o, "ship_time"), "快件已由" + str(o, "express_corp") + "揽收，发往" + str(o, "address")));
                JsonObject data = new JsonObject();
                data.addProperty("expressCompany", str(o, "express_corp"));
                data.addProperty("expressNo", no);
                data.addProperty("status", received ? 4 : 2);
                data.add("traces", traces);
                res.addProperty("code", 0);
                res.add("data", data);
                return Response.json(res);
            }
        }
        if (parcels.containsKey(no)) {
            res.addProperty("code", 0);
            res.add("data", parcels.get(no));
            return Response.json(res);
        }
        res.addProperty("code", 1);
        res.addProperty("msg", "未查到物流信息");
        return Response.json(res);
    }

    private static JsonObject trace(String time, String context) {
        JsonObject t = new JsonObject();
        t.addProperty("time", time);
        t.addProperty("context", context);
        return t;
    }

    /** A plain picture in one colour, named in seed.json ("pictures": name -> RGB). */
    private Response picture(String name) throws Exception {
        JsonObject pictures = seed.has("pictures") ? seed.getAsJsonObject("pictures") : new JsonObject();
        if (!pictures.has(name)) return Response.status(404);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(pictures.get(name).getAsString(), 16);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return Response.bytes(200, out.toByteArray(), "image/png");
    }

    private JsonObject productOf(String code) {
        if (products.containsKey(code)) return products.get(code);
        for (JsonObject p : products.values()) {
            if (!p.has("skus")) continue;
            for (JsonElement s : p.getAsJsonArray("skus")) {
                if (code.equals(str(s.getAsJsonObject(), "skuCode"))) return p;
            }
        }
        return null;
    }

    /** One of the user's orders by its number. */
    private JsonObject findOrder(JsonObject u, String id) {
        for (JsonObject o : orders.getOrDefault(phone(u), new ArrayList<>())) {
            if (str(o, "id").equals(id)) return o;
        }
        return null;
    }

    /** An order by its number, whoever's it is (the pages that name no session). */
    public JsonObject findOrder(String id) {
        for (List<JsonObject> list : orders.values()) {
            for (JsonObject o : list) {
                if (str(o, "id").equals(id)) return o;
            }
        }
        return null;
    }

    private static String phone(JsonObject u) {
        return u.get("phone").getAsString();
    }

    static String str(JsonObject o, String f) {
        return o != null && o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }

    private static String money(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Response ok(String field, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.addProperty("desc", "成功");
        if (field != null) o.addProperty(field, value);
        return Response.json(o);
    }

    private static Response fail(String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "-1");
        o.addProperty("desc", desc);
        o.addProperty("msg", desc);
        return Response.json(o);
    }
}
