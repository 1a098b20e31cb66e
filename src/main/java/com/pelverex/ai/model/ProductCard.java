/*
 * Pairs a product with the pixel height its image slot should use; the height can be revised
 * later, and markNaturalSized sets a one-way flag that nothing here clears.
 */
package com.pelverex.ai.model;

public class ProductCard {
    private final Product product;
    private int imageHeightPx;
    private boolean naturalSized;

    public ProductCard(Product product, int imageHeightPx) {
        this.product = product;
        this.imageHeightPx = imageHeightPx;
    }

    public final Product getProduct() { return product; }
    public final int getImageHeightPx() { return imageHeightPx; }
    public final void setImageHeightPx(int imageHeightPx) { this.imageHeightPx = imageHeightPx; }
    public final boolean isNaturalSized() { return naturalSized; }
    public final void markNaturalSized() { this.naturalSized = true; }
}
