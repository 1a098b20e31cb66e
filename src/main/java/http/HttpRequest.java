/*
 * An HTTP request (OkHttp's Request in the project's form), taken from a request builder
 * (RoomManager in its request-builder role): URL, method, headers, body and tags.
 */
package http;

import app.room.RoomManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.RequestBody;

public final class HttpRequest {
    public final ParsedUrl url;
    public final String method;
    public final TranscriptResult headers;
    public final RequestBody body;
    public final Map tags;

    public HttpRequest(RoomManager builder) {
        this.url = (ParsedUrl) builder.data;
        this.method = (String) builder.owner;
        this.headers = (TranscriptResult) builder.target;
        this.body = builder.entries instanceof RequestBody ? (RequestBody) builder.entries : null;
        this.tags = Collections.unmodifiableMap(new LinkedHashMap((Map) builder.store));
    }
}
