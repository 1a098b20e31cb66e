/*
 * Stand-in server (stubs/server), not the app's code: the routes each part of the stand-in
 * registers, told apart by host, method and path ({name} takes one path segment, a final /**
 * takes the rest as "rest"), and the low-code platform's pages (/jy/go/phone.aspx and we.aspx),
 * told apart by their mbid, itcid, itjid or itwid.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Routes {
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public interface SocketHandler {
        /** Called once the socket is open: registers its listeners, may send. */
        void open(WebSocket socket) throws Exception;
    }

    /** Matches any host. */
    public static final String ANY = "*";

    private static final class Route {
        Set<String> hosts;
        String method;
        String[] segments;
        Handler handler;
        SocketHandler socket;
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Handler> jy = new HashMap<>();

    /** hosts: comma-separated host names (no port), or ANY. */
    public void get(String hosts, String path, Handler h) {
        add(hosts, "GET", path, h, null);
    }

    public void post(String hosts, String path, Handler h) {
        add(hosts, "POST", path, h, null);
    }

    public void put(String hosts, String path, Handler h) {
        add(hosts, "PUT", path, h, null);
    }

    public void delete(String hosts, String path, Handler h) {
        add(hosts, "DELETE", path, h, null);
    }

    /** Any method. */
    public void any(String hosts, String path, Handler h) {
        add(hosts, "*", path, h, null);
    }

    /** A WebSocket upgrade at this path. */
    public void socket(String hosts, String path, SocketHandler h) {
        add(hosts, "GET", path, null, h);
    }

    /**
     * A page of the low-code platform: page is "phone.aspx" or "we.aspx", key is
     * "mbid=10300", "itcid=11627", "itjid=11645" or "itwid=11601" (any host).
     */
    public void jy(String page, String key, Handler h) {
        jy.put(page + "?" + key, h);
    }

    private void add(String hosts, String method, String path, Handler h, SocketHandler s) {
        Route r = new Route();
        r.hosts = ANY.equals(hosts) ? null : new HashSet<>(Arrays.asList(hosts.split("\\s*,\\s*")));
        r.method = method;
        r.segments = path.split("/");
        r.handler = h;
        r.socket = s;
        routes.add(r);
    }

    Handler find(Request req) {
        int page = req.path.indexOf("/jy/go/");
        if (page >= 0) {
            String name = req.path.substring(page + 7);
            for (String key : new String[]{"mbid", "itcid", "itjid", "itwid"}) {
                String v = req.query(key);
                Handler h = v == null ? null : jy.get(name + "?" + key + "=" + v);
                if (h != null) return h;
            }
        }
        Route r = match(req, false);
        return r == null ? null : r.handler;
    }

    SocketHandler findSocket(Request req) {
        Route r = match(req, true);
        return r == null ? null : r.socket;
    }

    private Route match(Request req, boolean socket) {
        String[] segs = req.path.split("/");
        for (Route r : routes) {
            if ((r.socket != null) != socket) continue;
            if (r.hosts != null && !r.hosts.contains(req.host)) continue;
            if (!r.method.equals("*") && !r.method.equals(req.method)) continue;
            Map<String, String> params = new HashMap<>();
            if (matches(r.segments, segs, params)) {
                req.params.putAll(params);
                return r;
            }
        }
        return null;
    }

    private static boolean matches(String[] pattern, String[] path, Map<String, String> params) {
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i];
            if (p.equals("**") && i == pattern.length - 1) {
                params.put("rest", String.join("/", Arrays.copyOfRange(path, Math.min(i, path.length), path.length)));
                return true;
            }
            if (i >= path.length) return false;
            if (p.startsWith("{") && p.endsWith("}")) {
                params.put(p.substring(1, p.length() - 1), java.net.URLDecoder.decode(path[i], java.nio.charset.StandardCharsets.UTF_8));
            } else if (!p.equals(path[i])) {
                return false;
            }
        }
        return pattern.length == path.length;
    }
}
