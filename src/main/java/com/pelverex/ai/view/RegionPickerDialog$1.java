/*
 * Fixes List<RegionItem> as a Gson TypeToken argument, keeping the generic element type readable
 * at runtime.
 */
package com.pelverex.ai.view;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.RegionItem;

import java.util.List;

class RegionPickerDialog$1 extends TypeToken<List<RegionItem>> {
    public RegionPickerDialog$1()
    {
    }
}
