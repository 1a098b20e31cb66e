/*
 * Captures the generic type HashMap<String, String> for Gson and keeps the records adapter it was
 * created with.
 */
package com.pelverex.ai;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/** TypeToken for a HashMap with string keys and string values. */
class RecordMapTypeToken extends TypeToken<HashMap<String, String>> {
    final HealthRecordsAdapter adapter;

    public RecordMapTypeToken(HealthRecordsAdapter adapter) {
        super();
        this.adapter = adapter;
    }
}
