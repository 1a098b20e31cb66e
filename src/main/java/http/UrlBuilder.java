/*
 * Parses URL text into a ParsedUrl (OkHttp's HttpUrl.Builder in the project's form): parse takes
 * the text, resolved against base when base is not null, and build gives the parsed URL.
 */
package http;

import okhttp3.HttpUrl;

public final class UrlBuilder {
    public HttpUrl parsed;

    public UrlBuilder parse(ParsedUrl base, String input) {
        if (base == null) {
            this.parsed = HttpUrl.get(input);
        } else {
            HttpUrl resolved = HttpUrl.get(base.url).resolve(input);
            if (resolved == null) {
                throw new IllegalArgumentException("Invalid URL: " + input);
            }
            this.parsed = resolved;
        }
        return this;
    }

    public ParsedUrl build() {
        if (parsed == null) {
            throw new IllegalStateException("url == null");
        }
        return new ParsedUrl(parsed.scheme(), parsed.host(), parsed.port(), parsed.pathSegments(), parsed.query(), parsed.toString());
    }
}
