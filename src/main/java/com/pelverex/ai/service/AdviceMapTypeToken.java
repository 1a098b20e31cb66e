/*
 * A Gson TypeToken that keeps the type HashMap<String, String> at runtime for deserialization.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class AdviceMapTypeToken extends TypeToken<HashMap<String, String>> {
    public AdviceMapTypeToken() {
    }
}
