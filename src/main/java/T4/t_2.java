/*
 * Project media type (OkHttp's MediaType in the project's form): a parses the text form.
 */
package T4;

import okhttp3.MediaType;

public final class t_2 {
    public final MediaType mediaType;

    public t_2(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static t_2 a(String text) {
        return new t_2(MediaType.get(text));
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
