/*
 * Renders each music creation as a player row whose subtitle, play icon, progress controls and
 * lyrics hint all come from the creation and from adapter-wide playback fields (playingLocalId,
 * isPlaying, progressSeconds, durationSeconds, seekingLocalId). Those fields are written from
 * outside the adapter and read again on every bind, so a rebind is what makes a state change
 * visible. onAttachedToRecyclerView keeps the RecyclerView, and detaching cancels any pending
 * progressTicker post. Every bind installs fresh click and seek listeners holding the adapter and
 * the creation, so recycled rows never keep a previous item's handlers.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.MusicCreationHolder;
import com.pelverex.ai.R;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.service.TaskDispatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 创作列表：每首创作一个可播放的音乐播放器条目，点击卡片/播放按钮播放或暂停。
 * 当前播放的条目由 playingLocalId 与 isPlaying 决定。
 */
public final class CreationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any non-positive length shows "--:--" instead of "00:00"; otherwise, e.g. 125 seconds gives
     * 125/60 = 2 and 125%60 = 5, so "02:05".
     */
    public static String formatMinutesSeconds(int seconds) {
        if (seconds <= 0) return "--:--";

        return String.format(Locale.getDefault(),
                "%02d:%02d",
                seconds / 60,
                seconds % 60);
    }

    /**
     * Passed in by the constructor and never reassigned.
     */
    public final MusicCreationHolder host;
    public final ArrayList<MusicCreation> creations = new ArrayList<>();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    /**
     * Set on attach and cleared on detach only when the detaching view is the one stored, so a
     * detach from a different RecyclerView leaves it in place.
     */
    public RecyclerView recyclerView;
    /**
     * Matched against MusicCreation.localId; only the row with the same non-null id counts as
     * active, and only that row shows the pause icon, the progress panel and the lyrics hint.
     */
    public String playingLocalId;
    public boolean isPlaying;
    public int progressSeconds;
    public int durationSeconds;
    /**
     * localId of the row whose seek bar is being dragged; while it matches, binding leaves the
     * thumb where the user has it.
     */
    public String seekingLocalId;

    public final TaskDispatcher progressTicker = new TaskDispatcher(this, 17);

    public CreationListAdapter(MusicCreationHolder host) {
        this.host = host;
    }

    public static String formatMillis(int millis) {
        // Negative input is clamped to 0 before the division, e.g. 65000 gives 65 seconds, so
        // "01:05".
        int totalSeconds = Math.max(0, millis) / 1000;
        return String.format(Locale.getDefault(),
                "%02d:%02d",
                totalSeconds / 60,
                totalSeconds % 60);
    }

    /**
     * Run by progressTicker: rebinds the playing row so its progress shows, and while playback
     * goes on posts itself again on the RecyclerView a second later.
     */
    public final void updateProgress() {
        RecyclerView rv = recyclerView;
        if (rv == null || playingLocalId == null) return;
        for (int i = 0; i < creations.size(); i++) {
            if (playingLocalId.equals(creations.get(i).localId)) {
                notifyItemChanged(i);
                break;
            }
        }
        rv.removeCallbacks(progressTicker);
        if (isPlaying) {
            rv.postDelayed(progressTicker, 1000);
        }
    }

    @Override
    public final int getItemCount() {
        return creations.size();
    }

    @Override
    public final void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        recyclerView = rv;
    }

    @Override
    public final void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        // Removes any pending progressTicker post from this view's queue so it cannot run after
        // the adapter is detached.
        rv.removeCallbacks(progressTicker);
        if (recyclerView == rv) {
            recyclerView = null;
        }
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_creation_player, parent, false);
        return new PlayerViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PlayerViewHolder vh = (PlayerViewHolder) holder;
        MusicCreation c = creations.get(position);

        // A creation with a null localId is never active, even when playingLocalId is null too.
        boolean active = c.localId != null && c.localId.equals(playingLocalId);
        boolean playing = active && isPlaying;

        String title = TextUtils.isEmpty(c.title) ? "未命名作品" : c.title;
        vh.titleText.setText(title);

        String sub;
        // Subtitle priority: processing first, then failed, then the normal summary; a non-empty
        // error only changes the wording of the processing and failed texts.
        if (c.isProcessing()) {
            sub = "downloading".equals(c.stage)
                    ? (TextUtils.isEmpty(c.error) ? "歌曲已生成，正在下载音频…" : "歌曲已生成，正在下载音频…（重试中）")
                    : (TextUtils.isEmpty(c.error) ? "创作中… 通常需要 1~3 分钟" : "创作中… " + c.error);
        } else if (c.isFailed()) {
            String reason = TextUtils.isEmpty(c.error) ? "创作失败" : c.error;
            sub = "创作失败 · " + reason;
        } else {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(c.style)) sb.append(c.style).append(" · ");

            sb.append(c.isVocal() ? "带歌词" : "纯音乐")
                    .append(" · ")
                    .append(formatMinutesSeconds(c.getEffectiveDuration()));
            // createdAt of 0 or less is treated as unset and the time part is left out.
            if (c.createdAt > 0) sb.append(" · ").append(timeFormat.format(new Date(c.createdAt)));
            sub = sb.toString();
        }
        vh.subtitleText.setText(sub);

        int iconRes = playing ? R.drawable.ic_pause : R.drawable.ic_play_filled;
        vh.playButton.setImageResource(iconRes);
        // Dimmed to 0.35 when the creation has neither a local file nor an audio URL; the click
        // listener is still installed.
        vh.playButton.setAlpha(c.hasLocalFile() || !TextUtils.isEmpty(c.audioUrl) ? 1.0f : 0.35f);
        vh.playButton.setContentDescription(playing ? "暂停" : "播放");
        // The progress panel needs both an active row and a known positive duration; an active row
        // with duration 0 falls to the collapsed branch.
        boolean showingProgress = active && durationSeconds > 0;
        boolean seeking = seekingLocalId != null && seekingLocalId.equals(c.localId);

        if (showingProgress) {
            vh.controlsPanel.setVisibility(View.VISIBLE);
            vh.seekBar.setMax(durationSeconds);

            // Not seeking, the value is clamped to [0, durationSeconds], e.g. progressSeconds 250
            // with duration 200 gives 200; while seeking, the bar's own position is kept and not
            // overwritten.
            int progress = seeking
                    ? vh.seekBar.getProgress()
                    : Math.max(0, Math.min(progressSeconds, durationSeconds));

            if (!seeking) {
                vh.seekBar.setProgress(progress);
            }

            vh.timeText.setText(formatMillis(progress * 1000));
            vh.statusText.setText(formatMillis(durationSeconds * 1000));
            vh.durationText.setText(formatMillis(durationSeconds * 1000));
        } else {
            vh.controlsPanel.setVisibility(View.GONE);
            // Reset because the holder may be recycled from a row that showed progress.
            vh.seekBar.setProgress(0);
            vh.durationText.setText(formatMinutesSeconds(c.getEffectiveDuration()));
        }
        boolean showStatusHint = false;
        if (active) {
            String rl = c.resultLyrics == null ? "" : c.resultLyrics.trim();
            String lr = c.lyrics == null ? "" : c.lyrics.trim();
            // Lyrics count only after trimming, so whitespace-only lyrics keep the hint hidden.
            showStatusHint = !rl.isEmpty() || !lr.isEmpty();
        }
        vh.statusHint.setVisibility(showStatusHint ? View.VISIBLE : View.GONE);

        if (showStatusHint) {
            vh.statusHint.setOnClickListener(new ActionClickListener(this, c, 0));
        } else {
            // Cleared so a recycled hint view keeps no listener for an earlier creation.
            vh.statusHint.setOnClickListener(null);
        }

        vh.seekBar.setOnSeekBarChangeListener(new SeekListener(this, vh, c));

        // Card and play button share one listener instance, so tapping either does the same thing.
        ActionClickListener play = new ActionClickListener(this, c, 1);
        vh.itemView.setOnClickListener(play);
        vh.playButton.setOnClickListener(play);
        vh.moreButton.setOnClickListener(new ActionClickListener(this, c, 2));
    }
}
