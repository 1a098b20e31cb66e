/*
 * Drives the bottom lyrics panel of the music detail screen. The activity pushes position,
 * duration and play state into updatePlayback, which refreshes the play/pause button, time labels,
 * subtitle and seek bar. It then maps the position to a row through findLineIndex and
 * smooth-scrolls the list when that row changes. scrollToLine pads the list so a given row sits in
 * the middle and jumps to it, retrying with post until the list has a height. show and hide only
 * animate translationY, and hide also ends with GONE. The view fields must be assigned before
 * these methods run, because they use them without null checks.
 */
package com.pelverex.ai.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.MusicCreationActivity;
import com.pelverex.ai.MusicCreationHolder;
import com.pelverex.ai.R;
import com.pelverex.ai.model.MusicCreation;

import scroll.LyricSmoothScroller;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 音乐详情页（MusicCreationActivity）的歌词底部面板：歌词列表跟随播放进度滚动到当前行，
 * 同时同步进度条、时间文本、副标题与播放/暂停按钮。
 */
public final class MusicLyricsOverlay {

    private static final String TAG = "MusicLyricsOverlay";

    /**
     * Used as the Context for resources, density, row inflation and the smooth scroller.
     */
    public final MusicCreationActivity activity;
    public final MusicCreationHolder pageConfig;

    public View overlay;
    public View dimView;
    public View handleView;
    public View divider;
    public TextView titleView;
    public TextView subtitleView;
    public RecyclerView lyricsList;
    public View topSpacer;
    public View bottomSpacer;
    public LinearLayoutManager lyricsLayoutManager;
    public SeekBar seekBar;
    public TextView currentTimeView;
    public TextView durationView;
    public ImageView playPauseButton;
    public View closeButton;

    /**
     * While this is null, updateInfoText returns early and leaves the subtitle as it was.
     */
    public MusicCreation music;

    /**
     * hide removes hideRunnable from this main-looper handler, so an auto-hide only gets cancelled
     * there if it was posted to this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must be in ascending timeMs order: findLineIndex stops at the first row that starts later
     * than the position.
     */
    public final ArrayList<LyricLine> lyricLines = new ArrayList<>();

    // 播放状态
    public int positionMs;
    /**
     * Keeps the last positive duration; 0 means none is known yet and is shown as "--:--".
     */
    public int durationMs;
    public boolean playing;
    public boolean seeking;                  // 用户拖动进度条时为 true，期间不刷新进度条与当前时间
    // 当前高亮行的 index；用于在行切换时触发滚动（避免重复 scroll 同一行）
    public int currentLineIndex = -1;
    // 早于该时间（uptimeMillis）不触发歌词自动滚动
    public long nextLyricScrollTime;
    public final Runnable tickRunnable = this::onTick;

    // 自动隐藏
    public final Runnable hideRunnable = this::hide;

    // 拖拽速度追踪
    public VelocityTracker velocityTracker;
    public float flingVelocity;
    public boolean touchActive;

    // 高度上下限（120dp / 220dp）
    public final int minHeightPx;
    public final int maxHeightPx;

    public MusicLyricsOverlay(MusicCreationActivity activity,
                              MusicCreationHolder pageConfig) {
        this.activity = activity;
        this.pageConfig = pageConfig;
        // Fixed once at construction from the current density, e.g. 120dp at density 3.0 gives
        // 360px and 220dp gives 660px.
        this.minHeightPx = dpToPx(120);
        this.maxHeightPx = dpToPx(220);
    }

    /** 是否当前可见。 */
    public final boolean isShowing() {
        // False until the overlay is bound and again after hide's end action sets GONE.
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    /** 展开面板。 */
    public final void show() {
        // Cancelling first stops an in-flight hide, whose GONE end action runs only if its
        // animation ends normally. show never sets visibility, so the overlay must already be
        // VISIBLE to be seen.
        overlay.animate().cancel();
        overlay.animate()
                .translationY(0)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /** 把面板收起到屏幕底部 */
    public final void hide() {
        // Calling hide when the overlay is unbound or already hidden does nothing, so repeated or
        // delayed calls are harmless.
        if (overlay == null || !isShowing()) return;
        // Drops any queued auto-hide so it does not run again after this manual hide.
        mainHandler.removeCallbacks(hideRunnable);
        // 释放拖动速度追踪器
        if (velocityTracker != null) {
            // The tracker goes back to the pool; nulling the field stops later code from using the
            // recycled instance.
            velocityTracker.recycle();
        }
        velocityTracker = null;
        // 平移到屏幕底部，结束后隐藏
        overlay.animate().cancel();
        // Slides down by the panel's own height so it ends fully below its resting spot.
        // Visibility changes to GONE only after the slide finishes, so the panel stays drawn while
        // it moves.
        overlay.animate()
                .translationY(overlay.getHeight())
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> overlay.setVisibility(View.GONE))
                .start();
    }

    /** 显示中，每次播放位置变化都需要刷新歌词
     * @param positionMs 最新进度（毫秒）
     * @param durationMs 最新时长（毫秒）；<=0 时保留原值
     * @param playing    当前是否播放
     */
    public final void updatePlayback(int positionMs, int durationMs, boolean playing) {
        // Negative positions clamp to 0. A non-positive duration leaves the stored one unchanged,
        // so a player that has not reported its length yet cannot wipe a known value.
        this.positionMs = Math.max(0, positionMs);
        if (durationMs > 0) this.durationMs = durationMs;
        this.playing = playing;

        // 播放/暂停按钮图标（ic_play / ic_pause）
        playPauseButton.setImageResource(playing
                ? R.drawable.ic_pause
                : R.drawable.ic_play);
        // The button, duration and subtitle refresh before the seeking check, so play state stays
        // current while the user drags.
        playPauseButton.setContentDescription(this.playing ? "暂停" : "播放");
        durationView.setText(this.durationMs > 0 ? formatTime(this.durationMs) : "--:--");
        updateInfoText();
        if (seeking) return; // 用户拖动进度条时不覆盖进度

        // The max is at least 1 so it is never zero. Example: duration unknown (0) and position
        // 65000 gives max 1, progress min(65000, 0) = 0 and a label of "01:05".
        seekBar.setMax(Math.max(1, this.durationMs));
        seekBar.setProgress(Math.min(this.positionMs, this.durationMs));
        currentTimeView.setText(formatTime(this.positionMs));

        // 滚动到当前歌词
        int pos = this.positionMs;
        // Without lyrics the progress views still update; only the scrolling is skipped.
        if (lyricLines.isEmpty()) return;
        int idx = findLineIndex(pos);
        // Scrolls only when the row changes and uptime has reached nextLyricScrollTime.
        // currentLineIndex updates only inside this branch, so a change during the cooldown is
        // caught on the first update after it. The starting value of -1 makes the first update
        // that has lyrics scroll.
        if (idx != currentLineIndex && SystemClock.uptimeMillis() >= nextLyricScrollTime) {
            currentLineIndex = idx;
            Log.d(TAG, "歌词滚动: pos=" + pos + " -> line " + idx + " / " + lyricLines.size()
                    + " start=" + lyricLines.get(idx).timeMs);
            if (idx >= 0 && idx < lyricLines.size()) {
                // When the list has no height yet, the row index is still recorded, so this row is
                // not scrolled to until the next row change.
                if (lyricsList.getHeight() > 0) {
                    // A new scroller is made for each change; startSmoothScroll stops any smooth
                    // scroll already running on the layout manager.
                    LyricSmoothScroller scroller = new LyricSmoothScroller(activity, 2, this);
                    scroller.setTargetPosition(idx);
                    lyricsLayoutManager.startSmoothScroll(scroller);
                }
            }
        }
    }

    private void onTick() {
    }

    /** 在当前播放时间之前，找到**最后一条**的位置（绑定歌词索引）。
     */
    public final int findLineIndex(int timeMs) {
        // Linear scan where a row counts once its start time is at or before timeMs. Example: rows
        // at 0, 5000 and 9000 give 7000→1 and 9000→2. Empty lyrics, a non-positive time, or a time
        // before the first row all give 0.
        if (lyricLines.isEmpty() || timeMs <= 0) return 0;
        int idx = 0;
        for (int i = 0; i < lyricLines.size(); i++) {
            if (lyricLines.get(i).timeMs <= timeMs) idx = i; else break;
        }
        return idx;
    }

    /** 刷新副标题：风格 · 是否带歌词 · 时长。 */
    public final void updateInfoText() {
        if (music == null) return;
        // Example: style "Pop", has lyrics, durationMs 185000 gives "Pop · 带歌词 · 03:05".
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(music.style)) {
            builder.append(music.style);
            builder.append(" · ");
        }
        builder.append(music.isVocal() ? "带歌词" : "纯音乐");
        // The live playback duration wins over the model's stored seconds; if neither is positive
        // the time part is left off.
        if (durationMs > 0) {
            builder.append(" · ");
            builder.append(formatTime(durationMs));
        } else if (music.getEffectiveDuration() > 0) {
            builder.append(" · ");
            int seconds = music.getEffectiveDuration();
            builder.append(seconds <= 0 ? "--:--"
                    : String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
        }
        subtitleView.setText(builder.toString());
    }

    /**
     * 按列表高度设置上下内边距与留白，使指定行停在列表中间，并定位到该行；
     * 列表尚未完成布局时在 retries 次数内延后重试。
     */
    public final void scrollToLine(int line, int retries) {
        if (lyricsList.getHeight() > 0) {
            if (lyricsList != null && lyricsList.getHeight() > 0) {
                int listWidth = lyricsList.getWidth() > 0
                        ? lyricsList.getWidth()
                        : activity.getResources().getDisplayMetrics().widthPixels;
                // 用一行歌词的实测高度计算上下内边距
                View itemView = LayoutInflater.from(activity).inflate(R.layout.item_lyric_line, lyricsList, false);
                // Measuring at exactly the list width makes wrapped text report its real height,
                // while UNSPECIFIED height lets the row choose it. A result of 0 falls back to
                // 44dp.
                itemView.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int measuredHeight = itemView.getMeasuredHeight();
                int itemHeight = measuredHeight <= 0 ? dpToPx(44) : measuredHeight;
                // Padding each side with half the leftover space lets a row at offset 0 sit in the
                // middle. Example: list 600px and row 120px give 240px above and below.
                int verticalPadding = Math.max(0, (lyricsList.getHeight() - itemHeight) / 2);
                lyricsList.setPadding(0, verticalPadding, 0, verticalPadding);
                // 上下留白为列表高度的 10%
                int spacerHeight = Math.max(1, (int) (lyricsList.getHeight() * 0.1F));
                if (topSpacer != null) {
                    ViewGroup.LayoutParams params = topSpacer.getLayoutParams();
                    // Layout params are only reassigned when the height differs, so repeated calls
                    // do not request extra layouts.
                    if (params != null && params.height != spacerHeight) {
                        params.height = spacerHeight;
                        topSpacer.setLayoutParams(params);
                    }
                }
                if (bottomSpacer != null) {
                    ViewGroup.LayoutParams params = bottomSpacer.getLayoutParams();
                    if (params != null && params.height != spacerHeight) {
                        params.height = spacerHeight;
                        bottomSpacer.setLayoutParams(params);
                    }
                }
            }
            // Offset 0 below the top padding puts the row in the middle; a negative line clamps to
            // row 0.
            lyricsLayoutManager.scrollToPositionWithOffset(Math.max(0, line), 0);
            return;
        }
        // The list is not laid out yet, so the call retries on the next post with one fewer try.
        // retries 3 allows up to four attempts, and at 0 it gives up without scrolling.
        if (retries > 0) {
            lyricsList.post(() -> scrollToLine(line, retries - 1));
        }
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 44dp at density 2.625 is 115.5, which becomes 116.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /** 将毫秒转换为 ``MM:SS`` 标签。 */
    public static String formatTime(int ms) {
        // Negative input becomes 0 and partial seconds are dropped, so 999 ms shows "00:00".
        // Minutes do not roll into hours: 3725000 ms gives "62:05".
        int totalSeconds = Math.max(0, ms) / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
