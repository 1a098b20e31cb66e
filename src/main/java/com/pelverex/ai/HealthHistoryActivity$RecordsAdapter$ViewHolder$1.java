/*
 * Gson TypeToken that captures HashMap<String, String> as a runtime type and holds a reference to
 * its ItemViewHolder.
 */
package com.pelverex.ai;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class HealthHistoryActivity$RecordsAdapter$ViewHolder$1 extends TypeToken<HashMap<String, String>> {
    final ItemViewHolder this$2;

    public HealthHistoryActivity$RecordsAdapter$ViewHolder$1(ItemViewHolder viewHolder) {
        this.this$2 = viewHolder;
    }
}
