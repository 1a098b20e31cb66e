/*
 * Settings of an HttpClient (OkHttp's OkHttpClient.Builder in the project's form): the connect,
 * read and write timeouts in milliseconds, 10 s each unless set.
 */
package http;

public final class ClientBuilder {
    public int connectTimeout = 10_000;
    public int readTimeout = 10_000;
    public int writeTimeout = 10_000;
}
