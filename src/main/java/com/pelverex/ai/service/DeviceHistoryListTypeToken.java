/*
 * A Gson TypeToken that keeps the type List<DeviceHistoryItem> at runtime and holds the
 * DeviceHistoryStore it was created with.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.DeviceHistoryItem;

import java.util.List;

class DeviceHistoryListTypeToken extends TypeToken<List<DeviceHistoryItem>> {
    final DeviceHistoryStore this$0;

    public DeviceHistoryListTypeToken(DeviceHistoryStore deviceHistoryStore) {
        this.this$0 = deviceHistoryStore;
    }
}
