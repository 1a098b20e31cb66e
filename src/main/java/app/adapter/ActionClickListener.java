/*
 * Handles clicks on a CreationListAdapter row for one MusicCreation, with action choosing what
 * happens. Action 0 opens the lyrics overlay, 1 plays, retries or redownloads the creation, and
 * any other value opens a bottom sheet of actions. All three reach MusicCreationActivity through
 * adapter.host.activity and read or drive its musicManager. Action 0 also turns the lyrics text
 * into a list of timed LyricLine entries, taken either from timestamps in the text or by spreading
 * plain lines over the track length.
 */
package app.adapter;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverex.ai.BottomSheetShowListener;
import com.pelverex.ai.DialogDismissClickListener2;
import com.pelverex.ai.DialogDismissHandler;
import com.pelverex.ai.MusicCreationActivity;
import com.pelverex.ai.MusicCreationClickListener3;
import com.pelverex.ai.MusicCreationHolder;
import com.pelverex.ai.R;
import com.pelverex.ai.service.MusicCreationManager;
import com.pelverex.ai.util.LyricLine;
import com.pelverex.ai.util.LyricPatterns;

import comparators.SelectorComparator;
import dialog.MusicDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ActionClickListener implements android.view.View.OnClickListener {
    /**
     * Chooses the branch taken in onClick: 0, 1, or anything else.
     */
    public final int action;
    public final CreationListAdapter adapter;
    public final com.pelverex.ai.model.MusicCreation creation;

    public ActionClickListener(CreationListAdapter adapter, com.pelverex.ai.model.MusicCreation creation, int action) {
        super();
        this.action = action;
        this.adapter = adapter;
        this.creation = creation;
    }

    @Override
    public final void onClick(View v) {
        String defaultTitle = "未命名作品";
        com.pelverex.ai.model.MusicCreation creation = this.creation;
        CreationListAdapter adapter = this.adapter;
        switch (this.action) {
            case 0:
                MusicCreationHolder holder = adapter.host;
                holder.getClass();
                MusicCreationActivity openLyrics = holder.activity;
                // Nothing happens when both the result lyrics and the original lyrics are blank.
                String lyrics = creation.resultLyrics;
                if ((lyrics == null ? "" : lyrics.trim()).isEmpty()) {
                    String lyrics2 = creation.lyrics;
                    if ((lyrics2 == null ? "" : lyrics2.trim()).isEmpty()) {
                        return;
                    }
                }
                com.pelverex.ai.util.MusicLyricsOverlay overlay = openLyrics.lyricsOverlay;
                MusicCreationManager musicCreationManager = openLyrics.musicManager;
                musicCreationManager.getClass();
                int positionMs = 0;
                // Position and duration are read only from a prepared player. A missing player or
                // any exception leaves them at 0, and a duration of 0 later places every untimed
                // line at 0 ms.
                try {
                    MediaPlayer player = musicCreationManager.player;
                    if (player != null) {
                        if (musicCreationManager.prepared) {
                            positionMs = player.getCurrentPosition();
                        }
                    }
                } catch (Exception ignored) {}
                int currentPositionMs = positionMs;
                MusicCreationManager musicCreationManager2 = openLyrics.musicManager;
                musicCreationManager2.getClass();
                int durationMs = 0;
                try {
                    MediaPlayer player2 = musicCreationManager2.player;
                    if (player2 != null) {
                        if (musicCreationManager2.prepared) {
                            durationMs = player2.getDuration();
                        }
                    }
                } catch (Exception ignored) {}
                MusicCreationManager musicCreationManager3 = openLyrics.musicManager;
                // Counts as playing only when the flag is set and a player exists.
                boolean playingState = musicCreationManager3.playing && musicCreationManager3.player != null;
                // When the overlay has no view, the click ends here after the reads above.
                if (overlay.overlay == null) {
                    return;
                }
                overlay.music = creation;
                overlay.titleView.setText(!TextUtils.isEmpty(creation.title) ? creation.title : defaultTitle);
                overlay.durationMs = durationMs;
                overlay.updateInfoText();
                // The result lyrics take priority; the original lyrics are used only when those
                // are blank.
                String lyrics3 = creation.resultLyrics;
                String lyricsText = (lyrics3 == null ? "" : lyrics3.trim());
                if (lyricsText.isEmpty()) {
                    String lyrics4 = creation.lyrics;
                    if (lyrics4 == null) {
                        lyricsText = "";
                    } else {
                        lyricsText = lyrics4.trim();
                    }
                }
                // The overlay's own list is cleared and refilled in place, so anything holding
                // that list sees the new lines.
                java.util.List<LyricLine> newChunks = overlay.lyricLines;
                newChunks.clear();
                List<LyricLine> timed;
                if (lyricsText == null) {
                    timed = Collections.emptyList();
                } else {
                    timed = new ArrayList<>();
                    String[] split = lyricsText.split("\\r?\\n");
                    for (String line : split) {
                        // Each trimmed line must match timedLinePattern in full. Group 1 holds the
                        // minutes, 2 the seconds, 3 an optional fraction and 4 the text. Lines
                        // with blank text are dropped, and numbers that fail to parse become 0.
                        java.util.regex.Matcher matcher = LyricPatterns.timedLinePattern.matcher(line.trim());
                        if (matcher.matches()) {
                            String gray = (matcher.group(4) == null ? "" : matcher.group(4).trim());
                            if (!gray.isEmpty()) {
                                int minute = 0;
                                try {
                                    minute = Integer.parseInt(matcher.group(1));
                                } catch (Exception ignored) {}
                                int second = 0;
                                try {
                                    second = Integer.parseInt(matcher.group(2));
                                } catch (Exception ignored) {}
                                String fraction = matcher.group(3);
                                int millis = 0;
                                if (fraction != null && !fraction.isEmpty()) {
                                    int fractionMs = 0;
                                    try {
                                        fractionMs = Integer.parseInt(fraction);
                                    } catch (Exception ignored) {}
                                    // The fraction is scaled by its number of digits: "5" and "50"
                                    // both give 500 ms, and "500" stays 500. So minutes 1, seconds
                                    // 2 and fraction "5" give 60000 + 2000 + 500 = 62500 ms.
                                    int fractionLen = fraction.length();
                                    if (fractionLen == 1) {
                                        millis = fractionMs * 100;
                                    } else if (fractionLen == 2) {
                                        millis = fractionMs * 10;
                                    } else {
                                        millis = fractionMs;
                                    }
                                }
                                timed.add(new LyricLine(minute * 60000 + second * 1000 + millis, gray));
                            }
                        }
                    }
                    // Fewer than two timed lines are thrown away, which sends the text to the
                    // fallback below; two or more are sorted with SelectorComparator(5).
                    if (timed.size() < 2) {
                        timed = Collections.emptyList();
                    } else {
                        java.util.Collections.sort(timed, new SelectorComparator(5));
                    }
                    // Without at least two timed lines, spread the plain lines over the track
                    if (timed.size() < 2) {
                        ArrayList lines = new ArrayList();
                        String[] rawLines = lyricsText.split("\\r?\\n");
                        for (String line2 : rawLines) {
                            // Fallback lines have tagPattern matches removed and are trimmed, and
                            // lines left empty are skipped.
                            String line3 = LyricPatterns.tagPattern.matcher(line2).replaceAll("").trim();
                            if (!line3.isEmpty()) {
                                lines.add(line3);
                            }
                        }
                        if (lines.isEmpty()) {
                            timed = Collections.emptyList();
                        } else {
                            List<LyricLine> spread = new ArrayList<>(lines.size());
                            timed = spread;
                            // With an unknown duration, every line starts at 0 ms.
                            if (durationMs <= 0) {
                                Iterator lineText = lines.iterator();
                                while (lineText.hasNext()) {
                                    spread.add(new LyricLine(0, ((String) lineText.next())));
                                }
                            } else {
                                // Lines begin after a lead-in of 5% of the duration, capped at
                                // 3000 ms, and the same gap is left before the end. Each line
                                // starts in proportion to the characters before it. For 120000 ms,
                                // start is 3000 and span is 114000, so lines of 2 and 4 characters
                                // start at 3000 and 3000 + 114000*2/6 = 41000. The long cast keeps
                                // span*charsBefore from overflowing int.
                                int start = Math.min(3000, (int) (durationMs * 0.05F));
                                int span = Math.max(0, durationMs - start * 2);
                                int totalChars = 0;
                                Iterator tick = lines.iterator();
                                while (tick.hasNext()) {
                                    totalChars = totalChars + ((String) tick.next()).length();
                                }
                                int charsBefore = 0;
                                Iterator si = lines.iterator();
                                while (si.hasNext()) {
                                    String lineStr = ((String) si.next());
                                    int startMs = totalChars <= 0 ? start : (int) (((long) span * charsBefore / ((long) totalChars))) + start;
                                    spread.add(new LyricLine(startMs, lineStr));
                                    charsBefore = charsBefore + lineStr.length();
                                }
                            }
                        }
                    }
                }
                newChunks.addAll(timed);
                // Setting the index to -1 means no line counts as current until the next playback
                // update.
                overlay.currentLineIndex = -1;
                overlay.tickRunnable.run();
                // With no lines, the lyrics list and both spacers are hidden and the divider is
                // shown in their place.
                boolean empty = newChunks.isEmpty();
                overlay.lyricsList.setVisibility(empty ? 8 : 0);
                overlay.divider.setVisibility(empty ? 0 : 8);
                overlay.topSpacer.setVisibility(empty ? 8 : 0);
                overlay.bottomSpacer.setVisibility(empty ? 8 : 0);
                // The slide-in runs only when the overlay is not already showing, so opening it
                // again does not restart the animation.
                if (!overlay.isShowing()) {
                    overlay.overlay.animate().cancel();
                    overlay.overlay.setVisibility(View.VISIBLE);
                    View overlayView = overlay.overlay;
                    int overlayHeight = overlay.overlay.getHeight();
                    float y;
                    // Before layout the height is 0, so a fixed 800 dp starting offset is used
                    // instead.
                    if (overlayHeight <= 0) {
                        y = ((float) overlay.dpToPx(800));
                    } else {
                        y = ((float) overlay.overlay.getHeight());
                    }
                    overlayView.setTranslationY(y);
                    overlay.overlay.animate().translationY(0F).setDuration(260).setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f)).start();
                }
                // The overlay is then synced to the position read earlier and scrolled to the line
                // for that position.
                overlay.updatePlayback(currentPositionMs, durationMs, playingState);
                overlay.scrollToLine(overlay.findLineIndex(currentPositionMs), 5);
                return;
            case 1:
                MusicCreationHolder holder2 = adapter.host;
                holder2.getClass();
                // A null creation is ignored.
                if (creation == null) {
                    return;
                }
                // A failed creation is retried with false. A creation with no local file but an
                // audio URL is redownloaded unless it is still processing. Every other case,
                // including a processing one, goes to togglePlayback.
                if (creation.isFailed()) {
                    boolean onAudioPicked = false;
                    holder2.activity.retryCreation(creation, onAudioPicked);
                } else {
                    if (!creation.hasLocalFile()) {
                        String audioUrl = creation.audioUrl;
                        if (!TextUtils.isEmpty(audioUrl)) {
                            if (creation.isProcessing()) {
                            } else {
                                holder2.activity.musicManager.redownload(creation);
                                return;
                            }
                        }
                    }
                    holder2.activity.musicManager.togglePlayback(creation);
                }
                return;
            default:
                // Any sheet already open is dismissed first, and the new one is stored in
                // musicDialog below, so this path keeps at most one sheet open.
                MusicCreationActivity openSheet = adapter.host.activity;
                if (openSheet.musicDialog != null) {
                    if (openSheet.musicDialog.isShowing()) {
                        openSheet.musicDialog.dismiss();
                    }
                }
                MusicDialog musicDialog = new MusicDialog(openSheet);
                View view = android.view.LayoutInflater.from(openSheet).inflate(R.layout.dialog_music_creation_actions, null);
                musicDialog.setContentView(view);
                TextView titleTxt = (TextView) view.findViewById(R.id.tv_action_title);
                TextView subtitleTxt = (TextView) view.findViewById(R.id.tv_action_subtitle);
                titleTxt.setText(!TextUtils.isEmpty(creation.title) ? creation.title : defaultTitle);
                subtitleTxt.setText(com.pelverex.ai.MusicCreationActivity.formatCreationSubtitle(creation));
                LinearLayout primaryActionRow = (LinearLayout) view.findViewById(R.id.row_primary);
                ImageView primaryIcon = (ImageView) view.findViewById(R.id.iv_primary_icon);
                TextView primaryText = (TextView) view.findViewById(R.id.tv_primary_text);
                View detailActionRow = view.findViewById(R.id.row_detail);
                LinearLayout saveActionRow = (LinearLayout) view.findViewById(R.id.row_save);
                ImageView saveIcon = (ImageView) view.findViewById(R.id.iv_save_icon);
                TextView saveText = (TextView) view.findViewById(R.id.tv_save_text);
                View deleteActionRow = view.findViewById(R.id.row_delete);
                // Only the status "success" counts as success; a null status does not.
                boolean success = "success".equals(creation.status);
                boolean failed = creation.isFailed();
                boolean hasLocal = creation.hasLocalFile();
                // Primary row: retry (code 0) when the creation failed, redownload (1) when it
                // succeeded with no local file but an audio URL, play or pause (2) when it
                // succeeded otherwise, and hidden in any other state. Each code is passed to
                // MusicCreationClickListener3 together with the sheet.
                if (failed) {
                    primaryIcon.setImageResource(R.drawable.ic_unified_refresh);
                    primaryText.setText("重试");
                    primaryActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 0));
                } else {
                    if (success && !hasLocal && !TextUtils.isEmpty(creation.audioUrl)) {
                        primaryIcon.setImageResource(R.drawable.ic_unified_refresh);
                        primaryText.setText("重新下载");
                        primaryActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 1));
                    } else {
                        if (success) {
                            // The pause label and icon appear only when this creation's localId
                            // matches the manager's currentId, the manager is playing and a player
                            // exists.
                            int isPlaying = 0;
                            if (creation.localId != null) {
                                String localId = creation.localId;
                                MusicCreationManager manager = openSheet.musicManager;
                                if (localId.equals(manager.currentId) && manager.playing) {
                                    isPlaying = manager.player != null ? 1 : 0;
                                }
                            }
                            primaryIcon.setImageResource(isPlaying != 0 ? R.drawable.ic_ai_accept : R.drawable.ic_list_accept);
                            primaryText.setText(isPlaying != 0 ? "暂停" : "播放");
                            primaryActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 2));
                        } else {
                            primaryActionRow.setVisibility(View.GONE);
                        }
                    }
                }
                // The detail row (code 3) is wired in every state.
                detailActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 3));
                // Save row: modify settings (4) when the creation failed, save to phone (5) when
                // it succeeded and has a local file, otherwise hidden. The delete row (6) exists
                // only for successful creations.
                if (failed) {
                    saveIcon.setImageResource(R.drawable.ic_unified_music_list);
                    saveText.setText("修改设置");
                    saveActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 4));
                } else {
                    if (success && hasLocal) {
                        saveIcon.setImageResource(R.drawable.ic_ai_save);
                        saveText.setText("保存到手机");
                        saveActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 5));
                    } else {
                        saveActionRow.setVisibility(View.GONE);
                    }
                }
                if (success) {
                    deleteActionRow.setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 6));
                } else {
                    deleteActionRow.setVisibility(View.GONE);
                }
                // Cancel uses code 7, while the close button dismisses the sheet through
                // DialogDismissClickListener2.
                view.findViewById(R.id.btn_cancel).setOnClickListener(new MusicCreationClickListener3(openSheet, musicDialog, creation, 7));
                view.findViewById(R.id.btn_action_close).setOnClickListener(new DialogDismissClickListener2(musicDialog, 0));
                // The sheet is stored before it is shown so the next open can dismiss it; the
                // dismiss handler receives the same dialog.
                openSheet.musicDialog = musicDialog;
                musicDialog.setOnDismissListener(new DialogDismissHandler(openSheet, musicDialog, 0));
                musicDialog.setOnShowListener(new BottomSheetShowListener(musicDialog, 0));
                musicDialog.show();
                return;
        }
    }
}
