/*
 * RecyclerView adapter for a carousel of images and videos. It gives endless swiping by reporting
 * a thousand times the real count and folding every adapter position back with modulo. Images load
 * through Glide with a timing listener. At most one video plays at a time, tracked by the shared
 * player, playingPosition (a real index) and the holder the player is attached to. Binding shows
 * either the live player or the poster based on that state. Recycling the playing item releases
 * the player, and releasePlayer resets all three and notifies the detail activity.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.receiver.PlaybackController;
import com.bumptech.glide.Glide;
import com.pelverex.ai.ProductDetailCallback;
import com.pelverex.ai.ProductDetailRef;
import com.pelverex.ai.R;
import com.pelverex.ai.model.CarouselMediaItem;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.util.MultiActionClickListener;

import java.util.ArrayList;

/**
 * Carousel adapter — supports IMAGE / VIDEO types.
 * <p>
 * 轮播适配器 — 支持图片/视频两种类型的轮播项。
 * <p>
 * <b>无限循环 / Infinite Loop:</b>
 * <pre>
 * 当轮播项数量 N ≥ 2 时，返回 N × INFINITE_LOOP_MULTIPLIER (1000) 的总数，
 * 视图类型和绑定通过 position % N 映射到真实索引，形成循环。
 *
 * 当 N < 2 时无循环（单张图或单视频），保持常规列表行为。
 * </pre>
 *
 * @see CarouselMediaItem
 */
public final class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // ==================== 轮播类型常量 / Type Constants ====================
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 1;

    // 多张轮播项时总数的倍数
    private static final int INFINITE_LOOP_MULTIPLIER = 1000;

    // ==================== 映射方法 / Mapping Methods ====================
    public final int getRealCount() { return items != null ? items.size() : 0; }

    // ==================== 核心数据 / Core Data ====================
    public final ArrayList<CarouselMediaItem> items;

    // ==================== 回调引用 / Callback References ====================
    public final ProductDetailRef listener;
    public final ProductDetailCallback callback;

    // ==================== 播放器状态 / Player State ====================
    public PlaybackController player;
    /**
     * -1 means nothing is playing. Otherwise it holds a real item index, not an adapter position,
     * so any adapter position that folds to it binds the player.
     */
    public int playingPosition = -1;
    /**
     * Picks the sound icon when the playing item is bound.
     */
    public boolean muted = false;
    /**
     * Holder currently showing the player. It is cleared on release and when that holder is
     * recycled, so a reused view is never reset later as if it still played.
     */
    public CarouselVideoViewHolder videoHolder;

    // ==================== 构造函数 / Constructor ====================
    public CarouselAdapter(ArrayList<CarouselMediaItem> items, ProductDetailRef listener, ProductDetailCallback callback) {
        // Copied so that later changes to the caller's list cannot shift positions the
        // RecyclerView already knows. A null argument throws here.
        this.items = new ArrayList<>(items);
        this.listener = listener;
        this.callback = callback;
    }

    // ==================== RecyclerView 必须实现的方法 / RecyclerView Overrides ====================
    /** 返回轮播项数量，多张时扩展为 N*INFINITE_LOOP_MULTIPLIER 实现循环 */
    @Override
    public final int getItemCount() {
        // 根据真实数量决定是否启用无限循环：N>1 时无限循环，N≤1 时普通列表
        int real = getRealCount();
        // For example, 3 items report 3000 positions, while 1 item reports 1 and 0 items report 0.
        // A lone image or video therefore cannot be swiped past itself.
        return real > 1 ? real * INFINITE_LOOP_MULTIPLIER : real;
    }

    /** 根据当前位置返回视图类型（图片或视频） */
    @Override
    public final int getItemViewType(int position) {
        // 无限循环: position 映射到真实索引后判断是图片还是视频
        int real = getRealCount();
        // Folding example: with 3 items, position 1502 maps to 1502 % 3 = 2. The zero guard avoids
        // dividing by zero.
        int realPos = real > 0 ? position % real : 0;
        return items.get(realPos).isVideo() ? TYPE_VIDEO : TYPE_IMAGE;
    }

    /** 根据图片/视频加载对应的布局 */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so video items get the inflated video layout and every other
        // item gets a bare ImageView.
        if (viewType == TYPE_VIDEO) {
            // 加载视频项布局资源：封面 + 播放控制
            View v = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_carousel_video, parent, false);

            return new CarouselVideoViewHolder(v);
        } else {
            // 程序化创建 ImageView：无需 XML 布局资源
            // 创建占满整个父布局的 ImageView（MATCH_PARENT × MATCH_PARENT）
            // 使用 CENTER_CROP 填充整个区域，超出部分自动裁剪居中
            ImageView iv = new ImageView(parent.getContext());

            iv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new CarouselImageViewHolder(iv);
        }
    }

    /** 根据类型绑定图片 Glide 加载或视频播放器 */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 无限循环: position 映射到真实索引
        int real = getRealCount();
        // Same folding as getItemViewType, so the item always matches the holder type created for this
        // position.
        int realPos = real > 0 ? position % real : 0;
        CarouselMediaItem item = items.get(realPos);
        if (holder instanceof CarouselVideoViewHolder) {
            // 视频类型：显示封面和播放按钮，或绑定当前播放器
            CarouselVideoViewHolder vh = (CarouselVideoViewHolder) holder;
            // 如果此视频是正在播放的项：绑定当前播放器
            if (realPos == playingPosition && player != null && player.isActive()) {
                // 正在播放：隐藏封面，显示播放器容器和声音按钮
                vh.posterView.setVisibility(View.GONE);
                vh.playButton.setVisibility(View.GONE);
                vh.playerView.setVisibility(View.VISIBLE);
                // Reattaching the live player lets playback stay visible when the playing item
                // scrolls back into view or is rebound.
                vh.playerView.setPlayer(player);
                vh.soundButton.setVisibility(View.VISIBLE);
                vh.soundButton.setImageResource(muted ? R.drawable.ic_volume_off_24 : R.drawable.ic_volume_24);
            } else {
                // 非播放状态：显示封面图和播放按钮，隐藏播放器和声音按钮
                vh.posterView.setVisibility(View.VISIBLE);
                vh.playButton.setVisibility(View.VISIBLE);
                vh.playerView.setVisibility(View.GONE);
                // Detaching keeps a reused holder that once showed the player from rendering it
                // for a different item.
                vh.playerView.setPlayer(null);
                vh.soundButton.setVisibility(View.GONE);
                // 用 Glide 加载封面图
                Glide.with(vh.posterView.getContext())
                    .load(item.getUrl())
                    .placeholder(R.drawable.bg_carousel_placeholder)
                    .into(vh.posterView);
            }
            // 播放按钮点击
            vh.playButton.setOnClickListener(new MultiActionClickListener(this, vh, item, realPos, 1));
            // 声音按钮点击
            vh.soundButton.setOnClickListener(new ActionClickListener(this, 4, vh));
        } else if (holder instanceof CarouselImageViewHolder) {
            // 图片类型：用 Glide 加载图片，记录加载耗时日志，绑定点击事件
            CarouselImageViewHolder ph = (CarouselImageViewHolder) holder;
            String url = item.getUrl();
            // Clears any drawable left over from the item this reused view showed before.
            ph.imageView.setImageDrawable(null);
            // Captured right before the request, so the logged cost covers the whole load,
            // including the reduced-size thumbnail pass at 0.15 of the full size.
            final long start = System.currentTimeMillis();
            Glide.with(ph.imageView.getContext())
                .load(url)
                .placeholder(R.drawable.bg_carousel_placeholder)
                .thumbnail(0.15F)
                .listener(new CarouselImageListener(item, start))
                .into(ph.imageView);

            // 图片点击，传入当前 URL
            ph.imageView.setOnClickListener(new ActionClickListener(this, 3, url));
        }
    }

    /** 视频视图回收时：若是正在播放的位置则释放播放器，并解绑 PlayerView */
    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof CarouselVideoViewHolder) {
            CarouselVideoViewHolder vh = (CarouselVideoViewHolder) holder;
            // 如果被回收的是正在播放的位置，释放播放器资源
            int position = vh.getBindingAdapterPosition();
            // A value of -1 from b() skips the check. Any other value is folded to a real index
            // like a bound position, so recycling any copy of the playing video releases the
            // player.
            if (position != -1) {
                int real = getRealCount();
                if ((real > 0 ? position % real : 0) == playingPosition) {
                    releasePlayer();
                }
            }
            // 如果回收了之前绑定的 ViewHolder 引用：清除引用
            if (vh == videoHolder) {
                // Dropping the reference stops releasePlayer from later restoring poster state on
                // a view that may have been rebound to another item.
                videoHolder = null;
            }
            // 解绑 PlayerView
            vh.playerView.setPlayer(null);
        }
    }

    // ==================== 清理方法 / Cleanup Methods ====================
    /** 释放播放器并清理引用 */
    public final void releasePlayer() {
        // Every step is guarded, so a repeated call only resets the fields again and notifies the
        // activity again.
        if (player != null) {
            player.release();
            player = null;
        }
        // 恢复 ViewHolder 的封面状态并解绑引用
        if (videoHolder != null) {
            // Restores the idle look directly on the view, because no rebind is requested here.
            videoHolder.posterView.setVisibility(View.VISIBLE);
            videoHolder.playButton.setVisibility(View.VISIBLE);
            videoHolder.playerView.setVisibility(View.GONE);
            videoHolder.playerView.setPlayer(null);
            videoHolder.soundButton.setVisibility(View.GONE);
            videoHolder = null;
        }
        // After this reset, later binds show posters for every video. The activity callback below
        // runs even when nothing was playing.
        playingPosition = -1;
        // 通知 Activity
        if (callback != null) callback.activity.scheduleAutoScroll();
    }
}
