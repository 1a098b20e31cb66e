/*
 * The project's HTTP client (OkHttp's OkHttpClient in the project's form): an OkHttpClient set up
 * with the builder's timeouts, making the calls of the Retrofit instances built on it.
 */
package http;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpClient implements TypeRegistry {
    public final OkHttpClient client;

    public HttpClient(ClientBuilder builder) {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(builder.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(builder.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.writeTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
