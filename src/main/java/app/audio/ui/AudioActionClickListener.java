/*
 * Handles clicks from the buttons on one audio list row. type selects the action on the
 * BleAudioFragment reached through holder.adapter.owner. Type 0 shows a cached AI summary or
 * starts producing one, type 1 starts playback of the row's file, and any other value deletes the
 * file and its cached result. All three paths read and write fragment state that AudioSyncRunnable
 * also uses: currentFilePath, isPlaying, isPaused, playbackPositionMs and decodedPositionMs. Type
 * 0 also uses isSummarizing, currentTaskId and pendingTaskText. Each path therefore sets these
 * fields before calling into the player, the uploader or the adapter.
 */
package app.audio.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.logging.AppLog;
import L4.ComponentHolder;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.AudioFileInfo;
import com.pelverex.ai.service.AudioPlayer;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.ResultCacheManager;
import com.pelverex.ai.service.TopicOutlineNode;
import com.pelverex.ai.service.TranscribeSubmitter;

import java.io.File;
import java.util.Map;

public final class AudioActionClickListener implements View.OnClickListener {//监听UI中按钮点击，管理音频播放器
    public final AudioFileInfo item;
    /**
     * type is 0 for summarize, 1 for play, and any other value for delete. item is the row's file
     * record.
     */
    public AudioActionClickListener(AudioViewHolder holder, AudioFileInfo item, int type) {
        this.type = type;
        this.holder = holder;
        this.item = item;
    }
    public final int type;
    public final AudioViewHolder holder;

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                // The adapter's owner is cast directly, so this listener works only in lists owned
                // by BleAudioFragment.
                BleAudioFragment fragment = (BleAudioFragment) this.holder.adapter.owner;
                AudioFileInfo audioFileInfo = this.item;
                File file = audioFileInfo.file;
                if (file == null || !file.exists()) {
                    fragment.showToast("录音文件不存在");
                } else {
                    // isSummarizing is set below before any work starts. A second tap while it is
                    // set only shows the wait toast.
                    if (!fragment.isSummarizing) {
                        // The three services are created together when any one is missing and a
                        // context exists. Without a context they stay null, and the check below
                        // reports an initialization failure.
                        if ((fragment.uploader == null || fragment.taskSubmitter == null || fragment.summaryService == null) && fragment.getContext() != null) {
                            Context context = fragment.getContext();
                            fragment.uploader = new FileUploader(context);
                            fragment.getContext();
                            fragment.taskSubmitter = new TranscribeSubmitter();
                            fragment.summaryService = new ResultCacheManager(fragment.getContext());
                        }
                        if (fragment.summaryCache == null) {
                            // summaryCache needs no context, so it is created even when the
                            // services above could not be.
                            fragment.summaryCache = new ArticleAiService(0);
                        }
                        if (fragment.uploader == null || fragment.taskSubmitter == null
                                || fragment.summaryService == null || fragment.summaryCache == null) {
                            fragment.showToast("AI总结服务初始化失败");
                        } else {
                            String absolutePath = file.getAbsolutePath();
                            // The cache is keyed by absolute path, the same key the delete branch
                            // removes.
                            TopicOutlineNode cachedTranscript = fragment.summaryService.getResult(absolutePath);
                            // A non-blank cached label counts as an existing transcript. A null or
                            // blank label sends the file down the upload path instead.
                            boolean hasTranscript = cachedTranscript != null
                                    && cachedTranscript.label != null
                                    && !cachedTranscript.label.trim().isEmpty();
                            if (hasTranscript) {
                                // A null cached summary is passed to the parser as an empty
                                // string.
                                String summaryCacheStore = cachedTranscript.summary != null
                                        ? cachedTranscript.summary : "";
                                ComponentHolder parsed = fragment.uploader
                                        .parseTranscriptResult(cachedTranscript.label, summaryCacheStore);
                                String cacheTranscript = (String) parsed.primary;
                                // When parsing yields no primary text, the raw cached summary
                                // becomes the primary text.
                                if ((cacheTranscript == null || cacheTranscript.isEmpty()) && cachedTranscript.summary != null) {
                                    parsed.primary = cachedTranscript.summary;
                                    cacheTranscript = (String) parsed.primary;
                                }
                                // pendingTaskText receives the transcript text, which may still be
                                // null.
                                fragment.pendingTaskText = cacheTranscript;
                                String summary = ResultCacheManager.getSummaryOrEmpty(cachedTranscript).trim();
                                // With a non-empty cached summary, the dialog opens at once and no
                                // busy state is set. Otherwise the row is marked busy and the
                                // summary is produced from the parsed transcript.
                                if (!summary.isEmpty()) {
                                    fragment.showSummaryDialog(parsed, summary);
                                } else {
                                    fragment.isSummarizing = true;
                                    // currentTaskId records the path of the file the pending
                                    // summary belongs to.
                                    fragment.currentTaskId = absolutePath;
                                    if (fragment.audioAdapter != null) {
                                        fragment.audioAdapter.notifyDataSetChanged();
                                    }
                                    fragment.summarizeTranscript(parsed, absolutePath);
                                }
                            } else if (file.length() < 10240L) {
                                fragment.showToast("录音文件过短，无法生成AI总结");
                            } else {
                                // The upload path marks the row busy and clears pendingTaskText,
                                // since there is no transcript yet. It then uploads the file with
                                // argument 0.
                                fragment.isSummarizing = true;
                                fragment.currentTaskId = file.getAbsolutePath();
                                fragment.pendingTaskText = null;
                                if (fragment.audioAdapter != null) {
                                    fragment.audioAdapter.notifyDataSetChanged();
                                }
                                fragment.uploadAudioFile(file, 0);
                            }
                        }
                    } else {
                        fragment.showToast("正在生成AI总结，请稍候");
                    }
                }
                break;
            }
            case 1: {
                AudioViewHolder holder = this.holder;
                AudioFileInfo item = this.item;
                BleAudioFragment fragment = (BleAudioFragment) holder.adapter.owner;
                File audioFile = item.file;
                // A missing file or an uninitialized player only logs. Nothing in the fragment
                // changes.
                if (audioFile == null || !audioFile.exists()) {
                    Log.w("BLEAudioFragment", "音频文件不存在");
                } else if (fragment.audioDecoderHolder == null) {
                    Log.e("BLEAudioFragment", "音频播放器未初始化");
                } else {
                    String absolutePath = audioFile.getAbsolutePath();
                    // Tapping the file that is already current and playing does nothing. Any other
                    // file, or the current file while not playing, runs the full start sequence.
                    if (!fragment.isCurrentFile(absolutePath) || !fragment.isPlaying) {
                        if (fragment.audioDecoderHolder.mediaPlaying) {
                            // Whatever the player is currently playing is paused before the new
                            // file is set up.
                            fragment.audioDecoderHolder.pause();
                        }
                        fragment.currentFilePath = absolutePath;
                        fragment.playbackPositionMs = 0;
                        // isPaused is set while the new file loads, and the sync task keeps
                        // rescheduling while it is set. It is cleared below only when playback
                        // actually started.
                        fragment.isPaused = true;
                        AudioFileInfo audioInfo = fragment.findAudioFileByPath(absolutePath);
                        // The file size in bytes is used as a provisional duration, capped at
                        // Integer.MAX_VALUE, or 0 when there is no record. For example, 3000000000
                        // bytes becomes 2147483647. The sync task replaces it with the player's
                        // positive duration.
                        fragment.decodedPositionMs = (int) Math.min(Integer.MAX_VALUE, audioInfo != null ? audioInfo.fileSize : 0L);
                        fragment.notifyAdapter();
                        if (fragment.audioDecoderHolder.playFile(audioFile)) {
                            fragment.readDecoderPosition();
                            AudioPlayer player = fragment.audioDecoderHolder;
                            if (player != null) {
                                int position = player.getPosition();
                                if (position >= 0) {
                                    fragment.playbackPositionMs = position;
                                }
                            }
                            fragment.isPlaying = fragment.audioDecoderHolder.mediaPlaying;
                            if (fragment.isPlaying) {
                                fragment.isPaused = false;
                            }
                            // Pending updates are cancelled before updateStatusRunnable is posted
                            // on mainHandler.
                            fragment.cancelPendingUpdates();
                            fragment.mainHandler.post(fragment.updateStatusRunnable);
                            fragment.notifyAdapter();
                            Log.i("AudioProgress", "开始播放: " + audioFile.getName() + ", duration=" + fragment.decodedPositionMs + "ms, updateInterval=150ms");
                        } else {
                            // When playFile fails, every playback field is reset, so no row
                            // appears current or paused.
                            fragment.cancelPendingUpdates();
                            fragment.currentFilePath = null;
                            fragment.playbackPositionMs = 0;
                            fragment.decodedPositionMs = 0;
                            fragment.isPlaying = false;
                            fragment.isPaused = false;
                            fragment.notifyAdapter();
                            Log.w("BLEAudioFragment", "播放失败，请重试");
                        }
                    }
                }
                break;
            }
            default: {
                BleAudioFragment fragment = (BleAudioFragment) this.holder.adapter.owner;
                // Deletion needs fileManager. Without it the tap does nothing.
                if (fragment.fileManager != null) {
                    AudioFileInfo audioFileInfo = this.item;
                    File itemFile = audioFileInfo.file;
                    // A record without a file uses an empty path for the current-file check.
                    String absolutePath = itemFile != null ? itemFile.getAbsolutePath() : "";
                    // When the current file is deleted, playback is stopped and its state reset
                    // before the file is removed.
                    if (fragment.isCurrentFile(absolutePath)) {
                        if (fragment.audioDecoderHolder != null) {
                            fragment.audioDecoderHolder.pause();
                        }
                        fragment.isPlaying = false;
                        fragment.isPaused = false;
                        fragment.playbackPositionMs = 0;
                        fragment.cancelPendingUpdates();
                        fragment.notifyAdapter();
                        fragment.currentFilePath = null;
                        fragment.decodedPositionMs = 0;
                        fragment.playbackPositionMs = 0;
                    }
                    File file = itemFile;
                    boolean deleted = false;
                    // deleted stays false when the file is already gone. That case takes the
                    // failure log, and the list is not reloaded.
                    if (file != null && file.exists()) {
                        deleted = file.delete();
                        if (deleted) {
                            Log.i("AudioFileManager", "音频文件删除成功: " + file.getName());
                        } else {
                            Log.e("AudioFileManager", "音频文件删除失败: " + file.getName());
                        }
                    }
                    String fileName = audioFileInfo.fileName;
                    if (deleted) {
                        Log.i("BLEAudioFragment", "文件删除成功: " + fileName);
                        ResultCacheManager cacheManager = fragment.summaryService;
                        if (cacheManager != null && file != null) {
                            String cachePath = file.getAbsolutePath();
                            // The cached result for the path is removed. The cache is saved only
                            // if an entry was actually there.
                            Map cache = cacheManager.loadCacheMap();
                            if (cache.remove(cachePath) != null) {
                                cacheManager.persistCacheMap(cache);
                                Log.i("ResultCacheManager", "删除缓存结果: " + cachePath);
                            }
                        }
                        // The list is reloaded first. Then the active FileFragment is refreshed
                        // through TaskRunnable type 0 after 500 ms, using a Handler on the click's
                        // thread.
                        fragment.loadAudioFiles();
                        FileFragment fileFragment = App.getInstance().getActiveFileFragment();
                        if (fileFragment != null) {
                            new Handler().postDelayed(new TaskRunnable(fileFragment, 0), 500L);
                        } else {
                            Log.w("Oscillator", "没有活动的FileFragment，无法通知刷新");
                        }
                    } else {
                        AppLog.logConcat("文件删除失败: ", fileName, "BLEAudioFragment");
                    }
                }
                break;
            }
        }
    }
}
