/*
 * Sends a JSON string as a POST body on a background thread and reports the outcome to a
 * JsonCallback on the main thread. doInBackground records any HTTP or network failure in error and
 * returns the body only for 2xx responses. onPostExecute then either reports error through
 * onPartialText or passes the body to onText.
 */
package com.pelverex.ai.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public final class PostJsonTask extends AsyncTask<Void, Void, String> {
    public final String body;
    public final String url;
    public final JsonCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; when it is non-null, onText is never
     * called.
     */
    public String error = null;

    public PostJsonTask(String apiUrl, String jsonBody, JsonCallback callback) {
        this.url = apiUrl;
        this.body = jsonBody;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        String result = null;
        try {
            connection = (HttpURLConnection)new URL(this.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Connecting may take up to 10 s and each read up to 15 s; running past these limits
            // throws an IOException that is stored in error.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(this.body.getBytes(StandardCharsets.UTF_8));
            } catch(Throwable writeError) {
                try {
                    os.close();
                }
                catch(Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }

                throw writeError;
            }

            os.close();
            int responseCode = connection.getResponseCode();
            if(responseCode >= 200 && responseCode < 300) {
                StringBuilder sb;
                // Lines are joined without separators, so line breaks in the response are dropped.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                sb = new StringBuilder();
                try {
                    while(true) {
                        String line = reader.readLine();
                        if(line == null) {
                            break;
                        }

                        sb.append(line);
                    }
                }
                catch(Throwable readError) {
                    try {
                        reader.close();
                    }
                    catch(Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }

                    throw readError;
                }

                reader.close();
                result = sb.toString();
            }
            else {
                // A non-2xx response leaves result null and the body unread.
                this.error = "HTTP Error: " + responseCode;
            }
        }
        catch(IOException e) {
            // Only IOException is turned into a message here; other exceptions are not caught by
            // this method.
            this.error = "Network Error: " + e.getMessage();
        }
        finally {
            if(connection != null) {
                // Runs on every path, so the connection is released even after a failure.
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(String result) {
        if(this.error != null) {
            this.callback.onPartialText(this.error);
            return;
        }

        try {
            this.callback.onText(result);
        }
        catch(JSONException e) {
            this.callback.onPartialText("JSON parse error: " + e.getMessage());
        }
    }
}
