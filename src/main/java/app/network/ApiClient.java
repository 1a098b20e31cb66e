/*
 * Builds one shared HTTP client when the class loads, then in initClient assembles a second
 * builder around it for the API host. The static block fills a ClientBuilder with connect, read and
 * write timeouts taken from TimeZoneConstants.defaultTimeout in seconds and wraps it in the shared
 * client. initClient needs a stored session token and normalizes the base URL. Then, under the
 * class lock, it adds a HeaderInterceptor and a JSON converter before building, and keeps the
 * built service in service.
 */
package app.network;

import app.room.RoomManager;

import http.ClientBuilder;
import http.HttpClient;

import httputil.TimeZoneConstants;

import session.DataHolder;

import json.JsonContext;

import network.NetworkApi;

import interceptors.HeaderInterceptor;

import app.retrofit.json.JsonConverterFactory;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public abstract class ApiClient {

    static {
        ClientBuilder builder = new ClientBuilder();
        builder.connectTimeout = TimeZoneConstants.defaultTimeout(TimeUnit.SECONDS);
        builder.readTimeout = TimeZoneConstants.defaultTimeout(TimeUnit.SECONDS);
        builder.writeTimeout = TimeZoneConstants.defaultTimeout(TimeUnit.SECONDS);
        client = new HttpClient(builder);
    }

    public static final HttpClient client;

    /** The service that initClient made last. */
    public static NetworkApi service;

    /**
     * Throws NullPointerException before doing any work if DataHolder holds no token, so call it
     * only after a token has been stored.
     */
    public static void initClient() {

        Objects.requireNonNull(DataHolder.instance.getToken());
        String apiHost = "https://api.example:48044/";
        String local_apiHost;
        // the base URL has to end with a slash
        if (!apiHost.endsWith("/")) {
            local_apiHost = apiHost + "/";
        } else {
            local_apiHost = apiHost;
        }

        if (TextUtils.isEmpty(local_apiHost))
            return;

        // The class lock stops concurrent callers from building at the same time. Each call makes
        // a new RoomManager, so repeated calls share no builder state, only the static client.
        synchronized (ApiClient.class) {

            RoomManager builder = new RoomManager(5);
            builder.setBaseUrl(local_apiHost);

            if (client == null)
                throw new NullPointerException("client == null");
            builder.data = client;

            HeaderInterceptor headerInterceptor = new HeaderInterceptor();
            ((ArrayList) builder.store).add(headerInterceptor);

            ((ArrayList) builder.entries).add(new JsonConverterFactory(new JsonContext()));

            service = (NetworkApi) builder.build().createApi();
        }
    }
}
