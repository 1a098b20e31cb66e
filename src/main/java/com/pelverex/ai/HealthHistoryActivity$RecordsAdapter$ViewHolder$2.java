/*
 * A second, separate Gson TypeToken for HashMap<String, String>, also holding a reference to its
 * ItemViewHolder.
 */
package com.pelverex.ai;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class HealthHistoryActivity$RecordsAdapter$ViewHolder$2 extends TypeToken<HashMap<String, String>> {
    final ItemViewHolder this$2;

    public HealthHistoryActivity$RecordsAdapter$ViewHolder$2(ItemViewHolder viewHolder) {
        this.this$2 = viewHolder;
    }
}
