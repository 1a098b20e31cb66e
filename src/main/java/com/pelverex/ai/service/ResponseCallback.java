/*
 * Receives a request outcome: an error message on failure, or the JSON object on success.
 */
package com.pelverex.ai.service;

import org.json.JSONObject;

public interface ResponseCallback {
    void onError(String message);

    void onSuccess(JSONObject response);
}
