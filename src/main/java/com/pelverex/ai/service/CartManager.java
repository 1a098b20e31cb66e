/*
 * Keeps the shopping cart as a list of maps stored as JSON in the cart_prefs SharedPreferences,
 * loaded once when the singleton is first created.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CartManager {
    public static CartManager instance;
    public final Gson gson;
    public ArrayList pendingItems;
    public final SharedPreferences prefs;
    public final List<com.pelverex.ai.model.Product> cartItems;

    public CartManager(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("cart_prefs", 0);
        this.prefs = sharedPreferences;
        Gson gson2 = new Gson();
        this.gson = gson2;
        String string = sharedPreferences.getString("cart_items", (String) null);
        if (string != null) {
            // Gson rebuilds the stored JSON as Product objects through the TypeToken.
            this.cartItems = (List) gson2.fromJson(string, new TypeToken<List<com.pelverex.ai.model.Product>>() {
            }.getType());
        } else {
            this.cartItems = new ArrayList();
        }
    }

    public static synchronized CartManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds the caller's
            // context, and later calls ignore their argument.
            instance = new CartManager(context.getApplicationContext());
        }
        return instance;
    }
}
