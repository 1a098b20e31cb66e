/*
 * Gson type token that captures List<HealthTestRecord>, so the element type survives erasure when
 * deserializing; it also keeps a HealthRecordStore reference.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.HealthTestRecord;

import java.util.List;

class HealthRecordListToken extends TypeToken<List<HealthTestRecord>> {
    final HealthRecordStore store;

    public HealthRecordListToken(HealthRecordStore store) {
        this.store = store;
    }
}
