/*
 * A parsed http or https URL (OkHttp's HttpUrl in the project's form): scheme, host, port, the
 * decoded path segments (a trailing slash gives a last empty segment) and the query.
 */
package http;

import java.util.List;

public final class ParsedUrl extends ConverterRegistry {
    public final String scheme;
    public final String host;
    public final int port;
    public final List<String> pathSegments;
    public final String query;
    public final String url;

    public ParsedUrl(String scheme, String host, int port, List<String> pathSegments, String query, String url) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.pathSegments = pathSegments;
        this.query = query;
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
