/*
 * Gson TypeToken subclass that captures List<TextHolder> for typed deserialisation.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class UrlCacheManager$1 extends TypeToken<List<TextHolder>> {
    final UrlCacheManager outer;

    public UrlCacheManager$1(UrlCacheManager owner) {
        super();
        outer = owner;
    }
}
