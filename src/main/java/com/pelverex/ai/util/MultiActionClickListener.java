/*
 * One click listener class serves two unrelated actions, chosen by the action code. Code 0 closes
 * a dialog and requests permissions; any other code starts inline video for one carousel page. The
 * constructor only stores untyped references, and onClick casts them according to the action, so
 * mismatched types throw ClassCastException at click time. For video, it writes the new player,
 * holder and position into the adapter's public fields and stops the detail activity's pending
 * auto-scroll.
 */
package com.pelverex.ai.util;

import com.pelverex.ai.R;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.adapter.CarouselAdapter;
import app.adapter.CarouselVideoViewHolder;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.ProductDetailCallback;
import com.pelverex.ai.model.CarouselMediaItem;

import java.io.Serializable;

/** 通用的 `View.OnClickListener` 实现，按 action 区分点击行为：
 * <ul>
 *   <li>0：关闭权限说明弹窗并申请权限；</li>
 *   <li>其它：在轮播中播放视频条目，并暂停详情页的自动轮播。</li>
 * </ul>
 */
public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    /**
     * For action 0: target is an AlertDialog, holder an Activity, payload a String[] of
     * permissions and position the request code. Otherwise: a CarouselAdapter, a
     * CarouselVideoViewHolder, a CarouselMediaItem and the adapter position.
     */
    public final Object target, holder;
    public final Serializable payload;
    public final int position;
    public MultiActionClickListener(Object target,  Object holder, Serializable payload, int position, int action) {
        this.action = action;
        this.target = target;
        this.holder = holder;
        this.payload = payload;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                AlertDialog dialog = (AlertDialog) target;
                // The dialog is closed before asking; results reach the activity's
                // onRequestPermissionsResult tagged with position as the requestCode.
                dialog.dismiss();
                Activity activity = (Activity) holder;
                String[] array = (String[]) payload;
                ActivityCompat.requestPermissions(activity, array, position);
                break;
            default:
                CarouselAdapter ca = (CarouselAdapter)target;
                int p = position;
                CarouselMediaItem item = (CarouselMediaItem)payload;
                {
                    String videoUrl = item.getUrl();
                    // releasePlayer runs while playingPosition and videoHolder still refer to the
                    // previous page, before this page replaces them.
                    ca.releasePlayer();
                    ca.playingPosition = p;
                    ca.videoHolder = (CarouselVideoViewHolder) holder;
                    // The poster and play button are hidden and the PlayerView shown, so the page
                    // switches from a still image to video.
                    ca.videoHolder.posterView.setVisibility(View.GONE);
                    ca.videoHolder.playButton.setVisibility(View.GONE);
                    PlayerView pv=ca.videoHolder.playerView;
                    pv.setVisibility(View.VISIBLE);

                    // The new player replaces the adapter's reference that was just released, and
                    // setPlayer binds it to this page's view.
                    ca.player = new P0.PlayerBuilder(pv.getContext()).build();
                    ca.player.setVolume(ca.muted ? 0f : 1f);
                    pv.setPlayer(ca.player);
                    // With the built-in controller off, the carousel's own buttons are the only
                    // on-screen controls.
                    pv.setUseController(false);

                    MediaItem mi = MediaItem.fromUri(videoUrl);
                    ca.player.setMediaItem(mi);
                    ca.player.prepare();
                    ca.player.play();

                    ImageView soundButton = ca.videoHolder.soundButton;
                    soundButton.setVisibility(View.VISIBLE);
                    // The sound button's image follows the adapter's muted flag, the same flag
                    // used when the player was set up.
                    soundButton.setImageResource(ca.muted ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
                    // 暂停自动滚动
                    ProductDetailCallback callback = ca.callback;
                    // The pending auto-scroll step is removed from the detail activity's handler;
                    // nothing here restarts it. With no callback or handler, this step is skipped.
                    if (callback != null) {
                        ProductDetailActivity detailActivity = callback.activity;
                        Handler handler = detailActivity.mainHandler;
                        if (handler != null) {
                            handler.removeCallbacks(detailActivity.autoScrollTask);
                        }
                    }
                }
                break;
        }
    }
}
