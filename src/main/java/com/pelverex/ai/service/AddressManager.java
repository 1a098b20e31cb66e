/*
 * Process-wide list of Address objects. It is loaded once from the address_prefs
 * SharedPreferences as JSON and written back whole by save.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.Address;

import java.util.ArrayList;
import java.util.List;

public final class AddressManager {

    public static AddressManager instance;

    public final SharedPreferences prefs;

    public final Gson gson;

    public final List<Address> items;

    public long timestamp = 0;

    public AddressManager(Context context) {
        this.prefs = context.getSharedPreferences("address_prefs", 0);
        Gson gson = new Gson();
        this.gson = gson;
        String string = this.prefs.getString("address_items", null);
        // With no stored JSON, items starts as an empty, mutable list, so callers can add to it on
        // first run.
        if (string != null) {
            this.items = (List) gson.fromJson(string, new TypeToken<List<Address>>() {
            }.getType());
        } else {
            this.items = new ArrayList();
        }
    }

    public static synchronized AddressManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an Activity.
            instance = new AddressManager(context.getApplicationContext());
        }
        return instance;
    }

    public final void save() {
        // The whole list is serialised each time and replaces the previous JSON under
        // address_items.
        String json = this.gson.toJson(this.items);
        androidx.recyclerview.widget.TextHelpers.k(this.prefs, "address_items", json);
    }
}
