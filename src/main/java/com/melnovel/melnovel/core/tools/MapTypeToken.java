/*
 * Subclasses TypeToken so that the type HashMap<String, Object> can be read at runtime.
 */
package com.melnovel.melnovel.core.tools;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class MapTypeToken extends TypeToken<HashMap<String, Object>> {
    public MapTypeToken() {}
}
