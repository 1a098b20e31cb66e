/*
 * Holds a carousel image item whose entire item view is the single ImageView that the carousel
 * adapter creates in code.
 */
package app.adapter;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class CarouselImageViewHolder extends RecyclerView.ViewHolder {
    // ==================== 视图引用 / Widget References ====================
    public final ImageView imageView;

    public CarouselImageViewHolder(ImageView imageView) {
        super(imageView);
        this.imageView = imageView;
    }
}
