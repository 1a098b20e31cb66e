/*
 * Holds one ProductDetailActivity reference, fixed at construction.
 */
package com.pelverex.ai;

public final class ProductDetailRef {
    public final ProductDetailActivity activity;

    public ProductDetailRef(ProductDetailActivity activity) {
        this.activity = activity;
    }
}
