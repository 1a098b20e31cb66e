/*
 * Turns an item into its long timestamp so it can serve as a sort key. The getter is picked by the
 * kind given at construction, so one class works as the comparator key for several history and
 * record types.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.model.VocabularyItem;

import java.util.function.ToLongFunction;

public final class TimestampKeyExtractor implements ToLongFunction {
    public final int kind;

    public  TimestampKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object obj) {
        switch (kind) {
            case 0:
                return ((DeviceHistoryItem) obj).getLastConnectedAt();
            case 1:
                return ((HealthTestRecord) obj).getTestTime();
            case 2:
                return ((TestPerson) obj).getCreatedAt();
            case 3:
                return ((TranslationHistoryItem) obj).getCreatedAt();
            // Every kind other than 0 to 3 lands here, so an object that is not a VocabularyItem
            // throws ClassCastException.
            default:
                return ((VocabularyItem) obj).getCreatedAt();
        }
    }
}
