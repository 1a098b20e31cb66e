/*
 * Anonymous TypeToken subclass that captures Map<String, TopicOutlineNode> as a generic type for
 * Gson.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ResultCacheManager$1 extends TypeToken<Map<String, TopicOutlineNode>> {
    final ResultCacheManager this$0;

    public ResultCacheManager$1(ResultCacheManager this$0) {
        this.this$0 = this$0;
    }
}
