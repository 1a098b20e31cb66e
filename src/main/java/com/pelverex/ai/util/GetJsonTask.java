/*
 * Fetches a URL with GET on a background thread and hands the result to an HttpCallback on the
 * main thread, reporting failures through onPartialText. For 2xx responses the joined body goes
 * through AppUtils.extractJsonObject, and the full text is used when that returns null.
 */
package com.pelverex.ai.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uses raw AsyncTask types, so the result travels as Object and is cast back to String in
 * onPostExecute.
 */
public final class GetJsonTask extends AsyncTask {
    public final String url;
    public final HttpCallback callback;
    public String error = null;

    public GetJsonTask(String url, HttpCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object[] params) {
        String response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int responseCode = connection.getResponseCode();
            // Any status outside 200-299 becomes an "HTTP Error" message, and the body is not
            // read.
            if (responseCode < 200 || responseCode >= 300) {
                this.error = "HTTP Error: " + responseCode;
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    StringBuilder content = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        content.append(line);
                    }
                    // If extractJson returns null, the joined body lines are returned
                    // unchanged.
                    response = AppUtils.extractJson(content.toString());
                    if (response == null) {
                        response = content.toString();
                    }
                } finally {
                    // The reader is closed even if reading fails, and an IOException from reading
                    // or closing ends up in error.
                    reader.close();
                }
            }
        } catch (IOException e) {
            this.error = "Network Error: " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    @Override
    public void onPostExecute(Object object) {
        String str = (String) object;
        // A recorded error takes priority, so onText is not called after a failure.
        if (this.error != null) {
            this.callback.onPartialText(this.error);
            return;
        }
        this.callback.onText(str);
    }
}
