/*
 * A parsed Content-Type header value; charsetName is its charset parameter, or null.
 */
package http.media;

import okhttp3.MediaType;

public final class ContentType {
    public final MediaType mediaType;
    public final String charsetName;

    private ContentType(MediaType mediaType) {
        this.mediaType = mediaType;
        this.charsetName = mediaType.parameter("charset");
    }

    /** Throws IllegalArgumentException when value is not a valid media type. */
    public static ContentType parse(String value) {
        return new ContentType(MediaType.get(value));
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
