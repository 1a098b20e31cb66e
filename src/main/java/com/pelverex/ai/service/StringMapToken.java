/*
 * Gson type token that captures HashMap<String, String> for deserializing string maps.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class StringMapToken extends TypeToken<HashMap<String, String>> {
    public StringMapToken() {
    }
}
