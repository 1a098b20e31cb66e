/*
 * A Glide listener that sets the height of a product card's image to fit the loaded image's aspect
 * ratio, once per product. When the first image is ready it scales the intrinsic height to the
 * view width (or fallbackWidth before layout), marks the product as sized and, if the stored
 * height changed, posts a ServiceTask with the adapter, 8 and the product to the item view. Both
 * callbacks return false, so Glide still sets the drawable or its error placeholder.
 */
package app.adapter;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelverex.ai.model.ProductCard;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.view.RegionProductAdapter;

public final class ProductImageListener implements RequestListener<Drawable> {
    public final ProductCard product;
    public final ItemHolder holder;
    public final RegionProductAdapter adapter;
    public final int fallbackWidth;

    public ProductImageListener(ItemHolder holder,
            ProductCard product,
            int fallbackWidth,
            RegionProductAdapter adapter) {
        this.holder = holder;
        this.product = product;
        this.fallbackWidth = fallbackWidth;
        this.adapter = adapter;
    }

    @Override
    public final boolean onLoadFailed(GlideException e,
            Object model,
            Target<Drawable> target,
            boolean isFirstResource) {
        return false; // let Glide apply error placeholder
    }

    @Override
    public final boolean onResourceReady(Drawable resource,
            Object model,
            Target<Drawable> target,
            DataSource dataSource,
            boolean isFirstResource) {
        Drawable drawable = resource;
        // Once a product is marked sized, later loads, such as a rebind of the same product, skip
        // the calculation.
        if (product.isNaturalSized()) {
            return false;
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report zero or negative dimensions, and no height is
        // derived for them.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            int targetWidth = holder.iconView.getWidth();
            // Width is 0 when the view has not been laid out yet, so the supplied standard width
            // is used.
            if (targetWidth <= 0) {
                // 用传入的标准图片宽度
                targetWidth = fallbackWidth;
            }
            // E.g. width 300 with a 600x800 image gives round(300*800/600) = 400.
            int targetHeight = Math.round((float) targetWidth * intrinsicHeight / intrinsicWidth);
            // Marked before the compare, so an unchanged height still counts as sized and is not
            // computed again.
            product.markNaturalSized();
            if (targetHeight != product.getImageHeightPx()) {
                product.setImageHeightPx(targetHeight);
                // Posted to the item view's queue, so the task runs after this Glide callback
                // returns, and only when the height actually changed.
                holder.itemView.post(new ServiceTask(adapter, 8, product));
            }
        }
        return false;
    }
}
