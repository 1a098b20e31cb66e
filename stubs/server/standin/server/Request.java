/*
 * Stand-in server (stubs/server), not the app's code: one HTTP request as the app sent it, read
 * from a proxied connection (absolute URL, or origin form inside a CONNECT tunnel).
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses one HTTP request from a proxied connection, taking the host and port from an absolute
 * URL, the CONNECT target, the tunnel, or the Host header, in that order, and reading the body by
 * Content-Length or chunked encoding. The query, JSON, form and multipart views are all derived on
 * demand from the raw query and body bytes.
 */
public final class Request {
    public String method;
    public String scheme;
    /** Host name without port, lower case. */
    public String host;
    public int port;
    /** Path without the query, not decoded. */
    public String path;
    public String rawQuery = "";
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public byte[] body = new byte[0];
    /** Values of the path pattern's {names}, set by the route that matched. */
    public final Map<String, String> params = new LinkedHashMap<>();
    private Map<String, String> query;

    public String header(String name) {
        return headers.get(name);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String query(String name) {
        if (query == null) query = decodeForm(rawQuery);
        return query.get(name);
    }

    public String text() {
        String s = new String(body, StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /** The body as JSON; an empty or non-JSON body gives an empty object. */
    public JsonObject json() {
        JsonElement e = jsonElement();
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public JsonElement jsonElement() {
        try {
            return JsonParser.parseString(text());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The body as an url-encoded form. */
    public Map<String, String> form() {
        return decodeForm(text());
    }

    /** The parts of a multipart body. */
    public List<Part> parts() {
        List<Part> parts = new ArrayList<>();
        String type = header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headEnd);
            if (headEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-type:")) part.contentType = line.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    public Part part(String name) {
        for (Part p : parts()) if (name.equals(p.name)) return p;
        return null;
    }

    public static final class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String attribute(String line, String name) {
        int at = line.indexOf("; " + name + "=\"");
        if (at < 0) at = line.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = line.indexOf('"', at) + 1;
        return line.substring(start, line.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> decodeForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                out.putIfAbsent(k, v);
            }
        }
        return out;
    }

    /** Reads one request; null at the end of the stream. */
    static Request read(InputStream in, String scheme, String tunnelHost, int tunnelPort) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String[] first = line.split(" ");
        if (first.length < 2) throw new IOException("bad request line: " + line);
        Request r = new Request();
        r.method = first[0].toUpperCase(Locale.ROOT);
        r.scheme = scheme;
        r.host = tunnelHost;
        r.port = tunnelPort;
        String target = first[1];
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        if (r.method.equals("CONNECT")) {
            hostPort(r, target, 443);
            r.path = "";
            return r;
        }
        int schemeEnd = target.indexOf("://");
        if (schemeEnd > 0) {
            r.scheme = target.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
            int slash = target.indexOf('/', schemeEnd + 3);
            String authority = slash < 0 ? target.substring(schemeEnd + 3) : target.substring(schemeEnd + 3, slash);
            hostPort(r, authority, r.scheme.equals("https") || r.scheme.equals("wss") ? 443 : 80);
            target = slash < 0 ? "/" : target.substring(slash);
        } else if (r.host == null && r.header("Host") != null) {
            hostPort(r, r.header("Host"), 80);
        }
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.rawQuery = q < 0 ? "" : target.substring(q + 1);
        String length = r.header("Content-Length");
        if (length != null) {
            r.body = in.readNBytes(Integer.parseInt(length.trim()));
        } else if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) break;
                    }
                    break;
                }
                out.write(in.readNBytes(n));
                readLine(in);
            }
            r.body = out.toByteArray();
        }
        return r;
    }

    private static void hostPort(Request r, String authority, int defaultPort) {
        String a = authority;
        int colon = a.lastIndexOf(':');
        if (a.startsWith("[")) colon = a.indexOf("]:") < 0 ? -1 : a.indexOf("]:") + 1;
        r.host = (colon < 0 ? a : a.substring(0, colon)).toLowerCase(Locale.ROOT);
        r.port = colon < 0 ? defaultPort : Integer.parseInt(a.substring(colon + 1));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c < 0 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return method + " " + scheme + "://" + host + ":" + port + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
    }
}
