/*
 * A Gson TypeToken that keeps the generic type List<Product> at runtime and holds the CartManager
 * it was created with.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.Product;

import java.util.List;

class ProductListTypeToken extends TypeToken<List<Product>> {
    final CartManager this$0;

    public ProductListTypeToken(CartManager cartManager) {
        this.this$0 = cartManager;
    }
}
