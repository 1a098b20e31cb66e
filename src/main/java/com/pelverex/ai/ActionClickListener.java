/*
 * Click listener with two unrelated actions, chosen by the constructor that built it. The
 * RefundApplyActivity constructor sets kind 0, which lowers one item's refund quantity. The
 * PostDetailActivity constructor sets kind 1, which shows one post image fullscreen. The two modes
 * share the same fields, so position and data mean different things depending on kind.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelverex.ai.model.Post;

import java.util.List;

/**
 * 点击监听器：kind 为 0 时减少退款商品数量，为 1 时全屏查看帖子图片。
 */
public final class ActionClickListener implements View.OnClickListener {
    public final AppCompatActivity context;
    /**
     * For kind 0 this is the item index into quantities; for kind 1 it is the image index into the
     * post's images.
     */
    public final int position;
    /**
     * Holds the item row LinearLayout for kind 0 and the Post for kind 1.
     */
    public final Object data;
    public final int kind;

    public ActionClickListener(RefundApplyActivity context, int position, LinearLayout itemView) {
        kind = 0;
        this.context = context;
        this.position = position;
        this.data = itemView;
    }

    public ActionClickListener(PostDetailActivity context, Post post, int currentIndex) {
        kind = 1;
        this.context = context;
        this.data = post;
        this.position = currentIndex;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            // Any kind other than 1 is handled as the refund decrement.
            default:
            case 0:{
                RefundApplyActivity activity = (RefundApplyActivity) context;
                int position = this.position;
                LinearLayout itemView = (LinearLayout) data;
                int quantity = (int) activity.quantities.get(position);
                // The quantity never drops below 1. At 1 the click does nothing; at 3 it becomes
                // 2, and the label and the total are refreshed.
                if (quantity > 1) {
                    activity.quantities.set(position, quantity - 1);
                    // 数量文本的 id 为位置加 999
                    TextView tvQuantity = itemView.findViewById(position + 999);
                    tvQuantity.setText(String.valueOf(quantity - 1));
                    // This is called after the list is updated, so the recomputed amount uses the
                    // new quantity.
                    activity.updateRefundAmount();
                }
            }
            break;
            case 1:
            {
                PostDetailActivity activity = (PostDetailActivity) context;
                if (activity == null) {
                    return;
                }
                Post article = (Post) data;
                if (article == null) {
                    return;
                }
                List images = article.getImages();
                int currentIndex = position;
                // An index outside the image list opens nothing, and with an empty list every
                // index falls outside it.
                if (currentIndex < 0 || currentIndex >= images.size()) {
                    return;
                }
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(android.graphics.Color.BLACK);
                // Glide loads the URL at the chosen index, with both the source data and the
                // decoded image kept in the disk cache.
                Glide.with(activity).load((String) images.get(currentIndex)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                // Tapping the image closes the fullscreen dialog.
                imageView.setOnClickListener(v -> dialog.dismiss());
                dialog.setContentView(imageView);
                Window window = dialog.getWindow();
                if (window != null) window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.show();
            }
        }
    }
}
