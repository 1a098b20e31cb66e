/*
 * Keeps a persisted list of music creations, submits them to the remote task endpoint, polls their
 * status, downloads finished audio and plays local files through one MediaPlayer. The constructor
 * loads the JSON index, fills in missing stages, resumes polling for creations that have a server
 * id, and fails in-progress ones that never got one. Each state change follows the same order:
 * change the MusicCreation, call saveIndex to persist the whole list, then call notifyListeners so
 * every registered screen refreshes. Terminal results also go through notifyCreationChanged, which
 * dispatches each localId only once. The playback fields are shared by play, toggle, seek and
 * progress reporting, and releasePlayer resets all of them together.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.MusicCreationActivity;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.util.RemoteAiConfig;

import androidx.core.util.AtomicFile;
import app.log.DispatchRunnable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Remote music creation manager.
 * It submits music creation tasks, downloads completed audio into the
 * app's external-files directory, and shows retryable failures in-app.
 */
public final class MusicCreationManager {
    private static final String TAG = "MusicCreationManager";

    public static MusicCreationManager instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Gson gson = new Gson();

    /**
     * Index of all creations in internal storage. saveIndex writes to the holder's newFile and
     * then lets AtomicFile.finishWrite rename it over the base file.
     */
    public final AtomicFile indexFile;
    /**
     * Downloaded audio is stored here as localId plus extension. When external storage is
     * unavailable (getExternalFilesDir returns null), the directory falls back to internal files.
     */
    public final File audioDir;
    /**
     * Sorted newest first at load time, and serialized in full on every saveIndex.
     */
    public final ArrayList<MusicCreation> creations = new ArrayList<>();
    /**
     * Copy-on-write list, so the notify loops can run while listeners are added or removed during
     * a callback. Each listener is treated as a MusicCreationActivity when notified.
     */
    public final CopyOnWriteArrayList<MusicCreationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps localId to its registered status-poll runnable. An existing entry stops a second poll
     * from being scheduled, and retryCreation removes and cancels it.
     */
    public final HashMap<String, Runnable> retryTasks = new HashMap<>();
    /**
     * localIds with a download in flight. downloadAudio returns early for an id that is already
     * here.
     */
    public final HashSet<String> downloadingIds = new HashSet<>();
    public final HashSet<String> pendingSubmitIds = new HashSet<>();
    // 幂等去重：一个 localId 的终态（成功/失败）只允许“分发”一次到 UI 监听者。
    public final HashSet<String> completedIds = new HashSet<>();

    public final AudioManager audioManager;
    public final AudioAttributes audioAttributes;
    /**
     * Built lazily once and reused both for every focus request and for abandoning focus in
     * releasePlayer.
     */
    public AudioFocusRequest focusRequest;

    public MediaPlayer player;
    public boolean prepared;
    public boolean playing;
    public String currentId;
    /**
     * A value of -1 means no recent seek. Otherwise, notifyProgress reports this position for 1000
     * ms after seekTimestamp.
     */
    public int seekPosition = -1;
    public long seekTimestamp;

    @Nullable
    public MusicCreation pendingCreation;
    @Nullable
    public MusicCreation currentCreation;
    @Nullable
    public String downloadingId;

    public MusicCreationManager(Context appContext) {
        this.context = appContext;
        this.indexFile = new AtomicFile(new File(appContext.getFilesDir(), "music_creations.json"));
        File externalMusicDir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        this.audioDir = new File(externalMusicDir == null ? appContext.getFilesDir() : externalMusicDir, "creations");
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // 读取索引：文件不存在或读取失败时保持空列表，不排序
        readIndex:
        {
            byte[] bytes;
            try {
                bytes = indexFile.readFully();
            } catch (FileNotFoundException ignored) {
                // A missing index file is not logged, and the list stays empty.
                break readIndex;
            } catch (Exception e) {
                Log.w(TAG, "read index failed: " + e.getMessage(), e);
                break readIndex;
            }
            try {
                Type type = new TypeToken<List<MusicCreation>>() {
                }.getType();
                // Entries that are null or have an empty localId are dropped, because localId keys
                // every set, map and audio file name.
                List<MusicCreation> loaded = gson.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
                if (loaded != null) {
                    creations.clear();
                    for (MusicCreation creation : loaded) {
                        if (creation != null && !TextUtils.isEmpty(creation.localId)) {
                            creations.add(creation);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "parse index failed: " + e.getMessage(), e);
            }
            // Comparing b to a gives descending order. For example, createdAt values 100 and 200
            // load as 200 then 100.
            creations.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        }
        boolean changed = false;
        for (MusicCreation creation : new ArrayList<>(creations)) {
            // Older entries without a stage get one from their other fields. For example, status
            // "processing" with a non-empty audioUrl becomes "downloading".
            if (TextUtils.isEmpty(creation.stage)) {
                if ("success".equals(creation.status)) {
                    creation.stage = "success";
                } else if (creation.isFailed()) {
                    creation.stage = "failed";
                } else if (!TextUtils.isEmpty(creation.audioUrl)) {
                    creation.stage = "downloading";
                } else {
                    creation.stage = "generating";
                }
                changed = true;
            }
            if (!creation.isProcessing()) continue;
            // Only in-progress creations reach this point. A creation with a server id can resume
            // polling. One without a server id cannot be polled, so it is marked failed with
            // SUBMIT_FAILED.
            if (creation.serverId > 0) {
                scheduleStatusPoll(creation);
                continue;
            }
            creation.status = "failed";
            creation.stage = "failed";
            creation.errorCode = "SUBMIT_FAILED";
            creation.error = "创作没有提交成功，请重新创作";
            creation.errorDetail = "进程重启前没有拿到服务端 task_id";
            changed = true;
        }
        // The index is rewritten only when a stage was filled in or a creation was failed.
        if (changed) {
            saveIndex();
        }
    }

    /**
     * POSTs the creation as JSON to the base URL plus /api/music/tasks and returns immediately.
     * The response is handled by ApiResponseCallback wrapping the DispatchingCallback. If the user
     * id is blank after trimming, an error goes through that same callback and no request is sent.
     */
    public final void submitCreation(MusicCreation creation) {
        DispatchingCallback callback = new DispatchingCallback(this, 7, creation);
        String userId = RelayHttp.getStoredToken(context);
        if (userId.trim().isEmpty()) {
            NetworkUtils.postResult(callback, "请先登录");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("external_user_id", userId);
            object.put("type", creation.type);
            String language = creation.language;
            // A null language defaults to "Chinese", and a null style, prompt or lyrics is sent as
            // an empty string.
            object.put("language", language == null ? "Chinese" : language);
            String style = creation.style;
            object.put("style", style == null ? "" : style);
            String prompt = creation.prompt;
            object.put("prompt", prompt == null ? "" : prompt);
            String lyrics = creation.lyrics;
            object.put("lyrics", lyrics != null ? lyrics : "");
            object.put("duration", creation.requestDuration);
        } catch (Exception e) {
            NetworkUtils.postResult(callback, "参数错误：" + e.getMessage());
            return;
        }
        Request request = new Request.Builder()
                .url(RemoteAiConfig.getSpring2BaseUrl().concat("/api/music/tasks"))
                .post(RequestBody.create(object.toString(), NetworkUtils.jsonMediaType))
                .build();
        // The log records only whether lyrics are present, never the lyrics or the prompt text.
        String lyrics = creation.lyrics;
        Log.d("MusicCreationApi", "POST " + RemoteAiConfig.getSpring2BaseUrl() + "/api/music/tasks type=" + creation.type
                + " style=" + creation.style + " duration=" + creation.requestDuration
                + " hasLyrics=" + (lyrics != null && !lyrics.isEmpty()));
        NetworkUtils.client.newCall(request).enqueue(new MultiRoleCallback(callback, 0));
    }

    /**
     * Null and in-progress creations are ignored. First the pending poll is cancelled, and the id
     * is cleared from pendingSubmitIds and completedIds so the next terminal state is dispatched
     * again.
     */
    public final void retryCreation(@Nullable MusicCreation creation) {
        if (creation == null || creation.isProcessing()) return;
        if (creation.localId != null) {
            Runnable task = retryTasks.remove(creation.localId);
            if (task != null) {
                mainHandler.removeCallbacks(task);
            }
        }
        pendingSubmitIds.remove(creation.localId);
        completedIds.remove(creation.localId);
        if (currentCreation == creation) {
            currentCreation = null;
        }
        if (pendingCreation == creation) {
            pendingCreation = null;
        }
        // If the audio URL is still valid, generation is skipped and only the download is
        // repeated.
        if (!TextUtils.isEmpty(creation.audioUrl) && !creation.isAudioUrlExpired()) {
            creation.status = "processing";
            creation.stage = "downloading";
            creation.error = "";
            creation.errorCode = "";
            creation.errorDetail = "";
            saveIndex();
            notifyListeners();
            downloadAudio(creation);
            return;
        }

        // Resetting serverId to 0 means scheduleStatusPoll refuses to poll until the new submit
        // supplies a fresh id. All results from the previous attempt are cleared as well.
        creation.serverId = 0;
        creation.status = "processing";
        creation.stage = "submitting";
        creation.error = "";
        creation.errorCode = "";
        creation.errorDetail = "";
        creation.audioUrl = "";
        creation.localPath = "";
        creation.actualDuration = 0;
        creation.resultLyrics = "";
        creation.createdAt = System.currentTimeMillis();
        saveIndex();
        notifyListeners();
        submitCreation(creation);
    }

    /**
     * Needs only a non-empty audioUrl. It resets the error fields and the dedup state, then
     * downloads again.
     */
    public final void redownload(@NonNull MusicCreation creation) {
        if (TextUtils.isEmpty(creation.audioUrl)) {
            notifyError("音频还没准备好");
            return;
        }
        creation.status = "processing";
        creation.stage = "downloading";
        creation.error = "";
        creation.errorCode = "";
        creation.errorDetail = "";
        pendingSubmitIds.remove(creation.localId);
        completedIds.remove(creation.localId);
        saveIndex();
        notifyListeners();
        downloadAudio(creation);
    }

    public final void playCreation(@Nullable MusicCreation creation) {
        if (creation == null) return;
        File file = creation.getLocalFile();
        // An empty file counts as missing, so it falls through to the download path.
        if (file != null && file.exists() && file.length() > 0) {
            // Only one player exists at a time, so any current player is released before the new
            // one is built.
            releasePlayer();
            try {
                player = new MediaPlayer();
                prepared = false;
                seekPosition = -1;
                player.setAudioAttributes(audioAttributes);
                player.setDataSource(file.getAbsolutePath());
                // Playback starts only after asynchronous preparation. This callback takes focus,
                // starts the player, and restarts the 500 ms progress ticker.
                player.setOnPreparedListener(mp -> {
                    prepared = true;
                    requestAudioFocus();
                    mp.start();
                    playing = true;
                    notifyListeners();
                    notifyProgress();
                    mainHandler.removeCallbacks(progressTicker);
                    mainHandler.postDelayed(progressTicker, 500);
                });
                player.setOnCompletionListener(mp -> {
                    playing = false;
                    mainHandler.removeCallbacks(progressTicker);
                    notifyListeners();
                    notifyProgress();
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener((mp, what, extra) -> {
                    Log.w(TAG, "MediaPlayer error: " + what + ", " + extra);
                    releasePlayer();
                    notifyError("播放失败");
                    notifyListeners();
                    notifyProgress();
                    return true;
                });
                // currentId is set before prepareAsync, so listeners see this item as current
                // while it prepares, with playing still false.
                currentId = creation.localId;
                notifyListeners();
                notifyProgress();
                player.prepareAsync();
            } catch (Exception e) {
                Log.w(TAG, "play failed: " + e.getMessage(), e);
                releasePlayer();
                notifyError("播放失败：" + e.getMessage());
                notifyListeners();
                notifyProgress();
            }
            return;
        }

        // With no playable file, the creation downloads if a URL exists. Otherwise it shows the
        // stored failure text or a not-ready message.
        if (!TextUtils.isEmpty(creation.audioUrl)) {
            downloadingId = creation.localId;
            creation.status = "processing";
            creation.stage = "downloading";
            completedIds.remove(creation.localId);
            creation.error = "";
            saveIndex();
            notifyListeners();
            notifyError("正在下载歌曲…");
            downloadAudio(creation);
        } else if (creation.isFailed()) {
            notifyError(TextUtils.isEmpty(creation.error) ? "这首歌没有生成成功" : creation.error);
        } else {
            notifyError("音频还没准备好，请稍等");
        }
    }

    public final void togglePlayback(@Nullable MusicCreation creation) {
        if (creation == null) return;
        // For the current item with a live player, this pauses or resumes without preparing again.
        // If the resume throws, the player is released. Any other item goes through playCreation.
        if (creation.localId != null && creation.localId.equals(currentId) && player != null) {
            if (playing) {
                pausePlayback();
            } else if (!playing && currentId != null && prepared) {
                try {
                    requestAudioFocus();
                    player.start();
                    playing = true;
                    notifyListeners();
                    notifyProgress();
                    mainHandler.removeCallbacks(progressTicker);
                    mainHandler.postDelayed(progressTicker, 500);
                } catch (Exception e) {
                    Log.w(TAG, "resume failed: " + e.getMessage());
                    releasePlayer();
                    notifyListeners();
                    notifyProgress();
                }
            }
            return;
        }
        playCreation(creation);
    }

    /**
     * Does nothing unless playing. The playing flag is cleared and the ticker stopped even if
     * pause throws.
     */
    public final void pausePlayback() {
        if (player != null && playing) {
            try {
                player.pause();
            } catch (Exception e) {
                Log.w(TAG, "pause failed: " + e.getMessage(), e);
            }
            playing = false;
            mainHandler.removeCallbacks(progressTicker);
            notifyListeners();
            notifyProgress();
        }
    }

    /**
     * Ignored unless this creation is the current one and the player is prepared. The position is
     * clamped to the duration: with a duration of 180000, -5 becomes 0 and 200000 becomes 180000.
     * A duration of 0 applies only the lower bound.
     */
    public final void seekTo(@Nullable MusicCreation creation, int ms) {
        if (creation == null || creation.localId == null || !creation.localId.equals(currentId) || player == null || !prepared) {
            return;
        }
        int duration = 0;
        try {
            if (player != null && prepared) duration = player.getDuration();
        } catch (Exception ignored) {
        }
        ms = Math.max(0, ms);
        if (duration > 0) ms = Math.min(ms, duration);
        try {
            player.seekTo(ms);
        } catch (Exception e) {
            Log.w(TAG, "seek failed: " + e.getMessage(), e);
            return;
        }
        // Recorded so progress reports hold the target position while the player catches up.
        seekPosition = ms;
        seekTimestamp = SystemClock.uptimeMillis();
        notifyProgress();
    }

    public final void requestAudioFocus() {
        if (audioManager == null) return;
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(focus -> {
                        if (focus == AudioManager.AUDIOFOCUS_LOSS) {
                            releasePlayer();
                            notifyListeners();
                            notifyProgress();
                        }
                    }, mainHandler)
                    .build();
        }
        audioManager.requestAudioFocus(focusRequest);
    }

    /**
     * Skipped when there is no server id, the creation is not in progress, or a poll is already
     * registered for this localId. The first poll runs after 3000 ms.
     */
    public final void scheduleStatusPoll(MusicCreation creation) {
        if (creation == null || creation.serverId <= 0 || !creation.isProcessing()) return;
        if (retryTasks.containsKey(creation.localId)) return;
        Runnable task = new DispatchRunnable(this, 8, creation);
        retryTasks.put(creation.localId, task);
        mainHandler.postDelayed(task, 3000);
    }

    // 重新投递已登记的轮询任务（仅在创作仍在进行时）。
    public static void repostStatusPoll(MusicCreationManager manager, MusicCreation creation) {
        Runnable task = manager.retryTasks.get(creation.localId);
        if (task != null && creation.isProcessing()) {
            manager.mainHandler.postDelayed(task, 3000);
        }
    }

    public final void downloadAudio(MusicCreation creation) {
        if (creation == null || TextUtils.isEmpty(creation.audioUrl)) return;
        // Prevents two downloads of the same creation from running concurrently.
        if (downloadingIds.contains(creation.localId)) return;
        downloadingIds.add(creation.localId);
        // 从 URL 路径（去掉查询串）推断扩展名，只接受常见音频格式，否则默认 .mp3
        String extension = ".mp3";
        String path = creation.audioUrl;
        if (path != null) {
            int queryStart = path.indexOf('?');
            if (queryStart >= 0) {
                path = path.substring(0, queryStart);
            }
            int dot = path.lastIndexOf('.');
            if (dot >= 0) {
                String suffix = path.substring(dot).toLowerCase();
                if (suffix.equals(".mp3") || suffix.equals(".wav") || suffix.equals(".m4a") || suffix.equals(".aac")
                        || suffix.equals(".ogg")) {
                    extension = suffix;
                }
            }
        }
        File out = new File(audioDir, creation.localId + extension);
        String url = creation.audioUrl;
        ActionHandler callback = new ActionHandler(this, 7, creation);
        // Catches a URL made only of whitespace, which passed the isEmpty check at the top.
        if (url != null && !url.trim().isEmpty()) {
            String resolved = NetworkUtils.resolveUrl(url);
            Log.d("MusicCreationApi", "download " + resolved + " -> " + out.getAbsolutePath());
            Request request = new Request.Builder().url(resolved).get().build();
            NetworkUtils.longReadClient.newCall(request).enqueue(new ActionHandler(callback, false, out, 6));
            return;
        }
        NetworkUtils.postResult(callback, "音频还没准备好");
    }

    /**
     * Dispatches a terminal state for a creation. Listeners get a list refresh and then
     * onCreationFinished with false. With no listeners, the creation is kept as pendingCreation.
     */
    public final void notifyCreationChanged(MusicCreation creation) {
        if (creation == null || creation.localId == null) return;
        // 按 localId 做幂等去重，保证同一终态只分发一次到 UI。
        if (!completedIds.add(creation.localId)) return;
        // retryCreation and redownload remove the id from completedIds, so each new attempt can
        // dispatch its own terminal state.
        pendingSubmitIds.remove(creation.localId);
        if (listeners.isEmpty()) {
            pendingCreation = creation;
            return;
        }
        for (MusicCreationListener listener : listeners) {
            MusicCreationActivity activity = (MusicCreationActivity) listener;
            activity.onCreationsChanged();
            activity.onCreationFinished(creation, false);
        }
    }

    /**
     * Fills in defaults: a null code or detail becomes empty, and an empty error gets a generic
     * retry message. The creation is then persisted, listeners refresh, and the creation is
     * dispatched once as terminal.
     */
    public static void markFailed(MusicCreationManager manager, MusicCreation creation, String code, String error,
            String detail) {
        if (creation == null) return;
        creation.status = "failed";
        creation.stage = "failed";
        creation.errorCode = code == null ? "" : code;
        creation.error = TextUtils.isEmpty(error) ? "创作失败，请重试" : error;
        creation.errorDetail = detail == null ? "" : detail;
        manager.saveIndex();
        manager.notifyListeners();
        manager.notifyCreationChanged(creation);
    }

    /**
     * An exception from one listener is logged and does not stop the others.
     */
    public final void notifyListeners() {
        for (MusicCreationListener listener : listeners) {
            try {
                ((MusicCreationActivity) listener).onCreationsChanged();
            } catch (Exception e) {
                Log.w(TAG, "listener error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Empty messages are dropped, and listener exceptions are swallowed.
     */
    public final void notifyError(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        for (MusicCreationListener listener : listeners) {
            try {
                ((MusicCreationActivity) listener).showMessage(msg);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reports 0 for position and duration unless a prepared player exists. Within 1000 ms of a
     * seek, the seek target replaces the reported position. Once that window has passed, the seek
     * marker is cleared.
     */
    public final void notifyProgress() {
        int pos = 0;
        int dur = 0;
        try {
            if (player != null && prepared) {
                pos = player.getCurrentPosition();
                dur = player.getDuration();
                if (seekPosition >= 0) {
                    if (SystemClock.uptimeMillis() - seekTimestamp < 1000) {
                        pos = seekPosition;
                    } else {
                        seekPosition = -1;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        for (MusicCreationListener listener : listeners) {
            try {
                ((MusicCreationActivity) listener).onPlaybackChanged(currentId, pos, dur, playing);
            } catch (Exception e) {
                Log.w(TAG, "listener error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the whole list to the holder's new file, syncs and closes it, then renames it over
     * the base file. A failed sync is only logged. On failure, the new file is closed and deleted,
     * and the rename is not run.
     */
    public final void saveIndex() {
        FileOutputStream stream = null;
        try {
            stream = indexFile.startWrite();
            stream.write(gson.toJson(creations).getBytes(StandardCharsets.UTF_8));
            // Syncs and closes the stream (a failed sync is only logged), then renames the new
            // file over the base file.
            indexFile.finishWrite(stream);
        } catch (Exception e) {
            Log.w(TAG, "write index failed: " + e.getMessage(), e);
            if (stream != null) {
                // Closes the stream and deletes the new file; the base file stays as it was.
                indexFile.failWrite(stream);
            }
        }
    }

    /**
     * Reposts itself every 500 ms while playing, and the chain ends on the first run after playing
     * becomes false. Callers remove it before posting so that two chains never run at once.
     */
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                notifyProgress();
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Called on errors, on focus loss and before a new play. It stops the ticker, gives up focus,
     * releases the player, and resets every playback field, including currentId.
     */
    /** 删除作品：取消其重试，正在播放则释放播放器，删掉本地音频，保存索引并通知监听者 */
    public final void remove(MusicCreation creation) {
        Runnable task = retryTasks.remove(creation.localId);
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        if (creation.localId.equals(currentId)) {
            releasePlayer();
        }
        creations.remove(creation);
        File file = creation.getLocalFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        saveIndex();
        notifyListeners();
    }

    /** 置顶：把作品移到列表最前，保存索引并通知监听者 */
    public final void pin(MusicCreation creation) {
        if (creations.remove(creation)) {
            creations.add(0, creation);
            saveIndex();
            notifyListeners();
        }
    }

    public final void releasePlayer() {
        mainHandler.removeCallbacks(progressTicker);
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        prepared = false;
        playing = false;
        currentId = null;
        seekPosition = -1;
    }
}
