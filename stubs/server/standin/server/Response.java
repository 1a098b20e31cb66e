/*
 * Stand-in server (stubs/server), not the app's code: the reply to one request.
 */
package standin.server;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Response {
    public int status = 200;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public byte[] body = new byte[0];

    public static Response json(JsonElement json) {
        return json(200, json);
    }

    public static Response json(int status, JsonElement json) {
        return text(status, json.toString(), "application/json; charset=utf-8");
    }

    public static Response text(String text) {
        return text(200, text, "text/plain; charset=utf-8");
    }

    public static Response html(String html) {
        return text(200, html, "text/html; charset=utf-8");
    }

    public static Response text(int status, String text, String contentType) {
        return bytes(status, text.getBytes(StandardCharsets.UTF_8), contentType);
    }

    public static Response bytes(int status, byte[] body, String contentType) {
        Response r = new Response();
        r.status = status;
        r.body = body;
        r.headers.put("Content-Type", contentType);
        return r;
    }

    public static Response status(int status) {
        return bytes(status, new byte[0], "text/plain");
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    void write(OutputStream out, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) out.write(body);
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            // Codes not listed here get the phrase "Status" rather than their standard HTTP reason
            // phrase.
            default: return "Status";
        }
    }
}
