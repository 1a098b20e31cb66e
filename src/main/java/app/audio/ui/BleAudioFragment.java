/*
 * Runs the Bluetooth audio recording screen: it starts and stops recording, lists the recordings
 * it saved, and sends a finished recording on for transcription and an AI summary. startDecoding
 * opens a WAV writer in the recordings directory, asks MainActivity to start decoding and sends
 * command 1, then schedules a tick on decodeHandler. finishDecoding and stopDecodingWithError undo
 * those steps in reverse. loadAudioFiles rebuilds the shared audioFiles list in place for the
 * adapter. The upload, submit and summarize steps pass the fragment along inside holder objects,
 * so results come back through onSummarySucceeded or onSummaryFailed. isDecoding, isSummarizing
 * and currentTaskId are the state those paths read and clear.
 */
package app.audio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.ExtensionFilenameFilter;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.AudioFileInfo;
import com.pelverex.ai.service.AudioPlayer;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.OpusDecoder;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.ResultCacheManager;
import com.pelverex.ai.service.TranscribeSubmitter;
import com.pelverex.ai.service.TransferState;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.service.WavFileWriter;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DialogDismissClickListener;
import com.pelverex.ai.view.LongPressView;

import app.adapter.ActionLongClickListener;
import app.adapter.MultiTypeAdapter;
import app.compare.CaseComparator;
import app.dispatch.TaskDispatcher;
import app.dispatch2.TaggedHolder;
import L4.ComponentHolder;
import app.media.WavFormatInfo;
import app.speech.RequestCallback;
import transcript.TranscriptResult;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 蓝牙音频 Fragment
 * 功能：
 * 1. 开始/停止录音解码
 * 2. 音频文件列表展示
 * 3. Opus解码并写入WAV文件
 * 4. 录音转写的AI总结
 */
public class BleAudioFragment extends Fragment {
    /**
     * Used as the log tag for decoder and summary events; the debug and file-manager logs use
     * their own literal tags.
     */
    private static final String TAG = "BLEAudioFragment";

    // UI组件
    public Button startButton;
    /**
     * Both buttons get their click listeners in onCreateView; until then they are null.
     */
    public Button stopButton;

    // Opus解码器
    public OpusDecoder opusDecoder;
    /**
     * Set only by startDecoding and set back to null by stopDecodingWithError. finishDecoding
     * stops it but leaves the reference in place.
     */
    public WavFileWriter wavWriter;
    /**
     * The last WAV file startDecoding created; finishDecoding reads its name when it logs the
     * result.
     */
    public File outputFile;

    // 解码状态
    public boolean isDecoding = false;

    /**
     * The list view shows audioFiles through audioAdapter, and onCreateView turns off its item
     * animator.
     */
    public RecyclerView audioList;
    public ImageButton playButton;
    public TextView statusText;

    // 音频文件管理组件
    public TaskDispatcher fileManager;

    // 音频播放组件
    public AudioPlayer audioDecoderHolder;

    // 音频播放相关变量
    public MultiTypeAdapter audioAdapter;
    /**
     * Raw list that loadAudioFiles clears and refills in place. The same object is passed to the
     * adapter, so the reference must never be replaced.
     */
    public ArrayList audioFiles;
    /**
     * Absolute path of the file that is playing now, or null. isCurrentFile and the reset check in
     * loadAudioFiles compare against it.
     */
    public String currentFilePath = null;
    public boolean isPlaying = false;
    public boolean isPaused = false;
    public int playbackPositionMs = 0;
    /**
     * Holds the player's reported duration. readDecoderPosition changes it only when the reported
     * value is positive.
     */
    public int decodedPositionMs = 0;

    public FileUploader uploader;
    public TranscribeSubmitter taskSubmitter;
    public ResultCacheManager summaryService;
    public ArticleAiService summaryCache;
    public DeviceConnectHandler markdownRenderer;
    /**
     * Keeps the most recent non-empty primary transcript text that summarizeTranscript received.
     * onDestroy clears it.
     */
    public String pendingTaskText;
    /**
     * Task id of the summary in progress. onSummaryFailed and onDestroy read it to remove the
     * matching key from ResultCacheManager.
     */
    public String currentTaskId;
    public boolean isSummarizing = false;

    /**
     * Both handlers run on the main looper. onDestroy drains mainHandler completely with
     * removeCallbacksAndMessages(null), so summary results posted late are dropped.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The status update task, keyed 0. cancelPendingUpdates removes it from mainHandler.
     */
    public final AudioSyncRunnable updateStatusRunnable = new AudioSyncRunnable(this,0);
    /**
     * Counters and stall flags that startDecoding and finishDecoding reset to zero or false each
     * session. They are read by code that is not in this class.
     */
    public int decodedFrames = 0;
    public int totalDecodedSamples = 0;
    public int stallCount = 0;
    public boolean hasStalled = false;
    public final Handler decodeHandler = new Handler(Looper.getMainLooper());
    /**
     * The decode tick, keyed 1. Every start or stop path removes it before posting it again, so at
     * most one is ever pending.
     */
    public final AudioSyncRunnable decodeTickRunnable = new AudioSyncRunnable(this,1);
    /**
     * First-data timeout: App.processAudioData sets hasReceivedAudio and removes timeoutRunnable
     * from timeoutHandler once the first audio packet arrives.
     */
    public boolean hasReceivedAudio = false;
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public Runnable timeoutRunnable;


    /**
     * Does nothing before onCreateView has bound statusText. Otherwise it posts
     * StatusRunnable(this, 1) to the UI thread, so it is fine to call from any thread.
     */
    public final void updateStatusText() {
        if (statusText == null) {
            return;
        }

        getActivity().runOnUiThread(new StatusRunnable(this,1));
    }

    /**
     * Returns data.taskId from a JSON response body. Both a missing data object and a parse
     * failure give an empty string, never null. For example, {"data":{}} gives "".
     */
    public static String parseTaskId(BleAudioFragment fragment, String responseBody) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(responseBody);
            org.json.JSONObject data = json.optJSONObject("data");
            return data != null ? data.optString("taskId", "") : "";
        } catch (Exception e) {
            Log.e(TAG, "解析响应taskId失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * The four values are stored in a RequestCallback, keyed 6, which the submitter calls back when
     * it is done. A missing submitter is reported through onSummaryFailed rather than thrown.
     */
    public static void submitTranscribeTask(BleAudioFragment fragment, String audioUrl, String audioName, String taskKey, int audioId) {
        TranscribeSubmitter submitter = fragment.taskSubmitter;
        if (submitter == null) {
            fragment.onSummaryFailed("任务提交器未初始化");
        } else {
            submitter.submit(new RequestCallback(fragment, taskKey, audioId, audioUrl, audioName, 6), audioUrl);
        }
    }

    /**
     * 将摘要结果的标题和内容拼成 Markdown 文本
     */
    public static String formatSummaryMarkdown(JsonObject summary) {
        // Each section is added only when its key is present and not JSON null. A title alone
        // gives "## 摘要结果", then "### 标题" and the title.
        StringBuilder builder = new StringBuilder("## 摘要结果\n\n");
        if (summary.has("ParagraphTitle") && !summary.get("ParagraphTitle").isJsonNull()) {
            String title = summary.get("ParagraphTitle").getAsString();
            builder.append("### 标题\n");
            builder.append(title);
            builder.append("\n\n");
        }
        if (summary.has("ParagraphSummary") && !summary.get("ParagraphSummary").isJsonNull()) {
            String content = summary.get("ParagraphSummary").getAsString();
            builder.append("### 内容\n");
            builder.append(content);
            builder.append("\n");
        }
        // Neither section was added, so the trimmed text is still the bare heading and the
        // placeholder is appended. A present but empty title still adds its "### 标题" line and
        // skips the placeholder.
        if (builder.toString().trim().equals("## 摘要结果")) {
            builder.append("暂无摘要内容");
        }
        return builder.toString();
    }

    public final void notifyAdapter() {
        if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The upload result goes to a TaggedHolder, keyed 12, that carries this fragment, audioId and
     * the file. That is how the next step knows which recording was uploaded.
     */
    public final void uploadAudioFile(File audioFile, int audioId) {
        if (uploader == null) {
            onSummaryFailed("文件上传器未初始化");
            return;
        }

        uploader.uploadFile(audioFile, new TaggedHolder(this,audioId,audioFile,12));
    }

    /**
     * transcribeData.primary is a String and secondary a TranscriptResult. Any other types make
     * the casts throw ClassCastException.
     */
    public final void summarizeTranscript(ComponentHolder transcribeData,String taskId) {
        String primaryText = (String) transcribeData.primary;
        if (primaryText != null && !primaryText.isEmpty()) {
            pendingTaskText = (String) transcribeData.primary;
        }
        TranscriptResult result = (TranscriptResult) transcribeData.secondary;
        String taskText;
        if (result == null || result.sentences == null) {
            taskText = "";
        } else {
            StringBuilder listText = new StringBuilder();
            // Each sentence becomes one line from AppUtils.formatSubtitleLine(startTime, name,
            // path). Empty lines are skipped, and a newline goes only between kept lines, so there
            // is no trailing newline.
            for (TransferState item : (ArrayList<TransferState>) result.sentences) {
                String line = AppUtils.formatSubtitleLine(item.startTime, item.name, item.path);
                if (!line.isEmpty()) {
                    if (listText.length() > 0) {
                        listText.append("\n");
                    }
                    listText.append(line);
                }
            }
            taskText = listText.toString();
        }
        taskText = taskText.trim();
        // An empty transcript skips the AI call. The success path is still taken with a null
        // summary, which is posted as an empty string.
        if (taskText.isEmpty()) {
            Log.w(TAG, "转写原文为空，跳过摘要生成");
            onSummarySucceeded(transcribeData, null);
            return;
        }
        if (summaryCache == null) {
            summaryCache = new ArticleAiService(0);
        }
        if (summaryCache == null) {
            onSummarySucceeded(transcribeData, null);
            return;
        }
        // Adds the task id to the static ResultCacheManager.activeKeys. onSummaryFailed and
        // onDestroy remove it again by the same id.
        if (summaryService != null && taskId != null && !taskId.isEmpty()) {
            ResultCacheManager.activeKeys.add(taskId);
        }
        // The prompt sent is a name-extraction instruction followed by the joined transcript
        // lines. Whatever the service returns is what later reaches the summary path.
        String prompt = "从下面这段会议转写里，找出所有出现的人名（包括真实姓名、昵称、外号、简称）。\n" +
                "要求：\n" +
                "1. 只输出名字，用逗号分隔，一行输出完，不要换行分点\n" +
                "2. 不要输出任何解释、说明或别的内容\n" +
                "3. 宁可多列一些可疑的，也不要漏\n\n" +
                "待整理内容：\n" +
                taskText;
        // The holder (keyed 13) carries the transcript text, the original data and the task id, so
        // the async reply can be matched to this request.
        summaryCache.summarize(prompt, new ComponentHolder(this, taskText, transcribeData, taskId, 13, false));
    }

    /**
     * Null-safe: it is false when nothing is selected, even if path is also null.
     */
    public final boolean isCurrentFile(String path) {
        return currentFilePath != null && currentFilePath.equals(path);
    }

    public final void readDecoderPosition() {
        if (audioDecoderHolder == null) {
            return;
        }
        int duration = audioDecoderHolder.getDuration();
        // A zero or negative duration, such as from a player that is not prepared yet, leaves the
        // last known value in place.
        if (duration > 0) {
            decodedPositionMs = duration;
        }
    }

    /**
     * Negative input is clamped to zero, and minutes are not wrapped into hours. For example,
     * 125000 ms gives 2 and 5, so "02:05", and 3,725,000 ms gives "62:05".
     */
    public static String formatDuration(BleAudioFragment fragment, int ms) {
        int total = Math.max(ms, 0);
        int minutes = total / 60000;
        int seconds = (total % 60000) / 1000;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Fallback stop for a failed start or a failed session. It makes sure no tick stays queued and
     * no writer stays open.
     */
    public final void stopDecodingWithError(String message) {
        // Captured before isDecoding is cleared. A failure inside startDecoding happens before
        // isDecoding is set, so it sends no stop command to the device.
        boolean wasDecoding = isDecoding;
        decodeHandler.removeCallbacks(decodeTickRunnable);
        isDecoding = false;
        try {
            if (wavWriter != null) {
                wavWriter.stop();
            }
        } catch (Exception ex) {
            Log.e(TAG, "停止失败录音文件写入异常: " + ex.getMessage());
        }
        wavWriter = null;
        if (wasDecoding) {
            sendAudioCommand(0);
            MainActivity mainActivity = App.getInstance().getMainActivity();
            if (mainActivity != null) {
                mainActivity.stopAudioDecoding();
            }
        }
        // A detached fragment still stops writing and decoding but shows no error message.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new RecordErrorRunnable(this,message,0));
    }

    /**
     * Exact match on the absolute path. Empty or null input returns null without scanning the
     * list.
     */
    public final AudioFileInfo findAudioFileByPath(String path) {
        if (path == null || path.isEmpty()) return null;
        for (AudioFileInfo f : (ArrayList<AudioFileInfo>) this.audioFiles) {
            if (f != null && f.file != null && path.equals(f.file.getAbsolutePath())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Removes only updateStatusRunnable; the decode tick is on the other handler.
     */
    public final void cancelPendingUpdates() {
        mainHandler.removeCallbacks(updateStatusRunnable);
    }

    /**
     * The result is posted to the main thread as UiDispatchTask 12 with the trimmed text; null
     * becomes "". The active key added in summarizeTranscript is not removed here.
     */
    public final void onSummarySucceeded(ComponentHolder transcribeData,String summaryText) {
        isSummarizing = false;
        currentTaskId = null;
        String text = summaryText != null ? summaryText.trim() : "";
        mainHandler.post(new UiDispatchTask(12,this,transcribeData, text));
    }

    public final void onSummaryFailed(String reason) {
        // Read before the field is cleared so the matching active key can still be removed below.
        String taskId = currentTaskId;
        isSummarizing = false;
        currentTaskId = null;
        if (summaryService != null && taskId != null && !taskId.isEmpty()) {
            ResultCacheManager.removeActiveKey(taskId);
        }
        Log.e(TAG, "录音AI总结失败: " + reason);
        // RecordErrorRunnable, keyed 1, shows the failure reason on the main thread.
        mainHandler.post(new RecordErrorRunnable(this,reason,1));
    }

    public final void showSummaryDialog(ComponentHolder transcribeData,String summaryContent) {
        // Building a dialog on a detached fragment or a finishing or destroyed activity would fail
        // when shown, so the method just returns.
        if (!isAdded()) return;
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_ai_summary, null);
        builder.setView(dialogView);
        TextView titleView = dialogView.findViewById(R.id.tv_summary_title);
        TextView contentView = dialogView.findViewById(R.id.tv_summary_content);
        ImageView mindMapView = dialogView.findViewById(R.id.iv_mind_map);
        TextView closeButton = dialogView.findViewById(R.id.btn_summary_close);
        TextView tabTranscript = dialogView.findViewById(R.id.tab_transcript);
        TextView tabSummary = dialogView.findViewById(R.id.tab_summary);
        TextView tabMindmap = dialogView.findViewById(R.id.tab_mindmap);
        titleView.setText("AI 总结");
        AlertDialog dialog = builder.create();
        // A one-element array lets the shared listener record which mind map is loaded across
        // clicks, because captured locals must be effectively final.
        String[] loadedMindMapTitle = new String[]{null};
        String finalSummary = summaryContent != null ? summaryContent.trim() : "";
        // One listener serves all three tabs. It gets the views, the data, the trimmed summary and
        // the dialog, and tells the tabs apart by which view was clicked.
        SummaryTabListener tabListener = new SummaryTabListener(this,tabTranscript, tabSummary, tabMindmap, contentView, mindMapView, transcribeData, finalSummary, loadedMindMapTitle, dialog);
        tabTranscript.setOnClickListener(tabListener);
        tabSummary.setOnClickListener(tabListener);
        tabMindmap.setOnClickListener(tabListener);
        closeButton.setOnClickListener(new DialogDismissClickListener(dialog,2));
        // Selects the summary tab as the starting state before the dialog is shown.
        tabSummary.performClick();
        AppUtils.styleDialogWindow(dialog,0);
        dialog.show();
    }

    /**
     * With no uploader, the status view gets ErrorTextRunnable 0 on the main thread and no request
     * is made.
     */
    public final void requestMindMap(String mindMapJson, String titleText, ImageView mindMapView, TextView statusView, AlertDialog currentDialog) {
        FileUploader uploader = this.uploader;
        if (uploader == null) {
            mainHandler.post(new ErrorTextRunnable(statusView,0));
            return;
        }
        BitmapDownloadCallback callback = new BitmapDownloadCallback(this,titleText, mindMapView, statusView, currentDialog);
        Log.i("FileUploader", "发送的思维导图JSON: " + mindMapJson);
        // mindMapJson is inserted as-is as the value of AIask, so it must already be valid JSON. A
        // bare string without quotes would make the body invalid.
        String json = "{\"AIask\":" + mindMapJson + "}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder().url("https://api.example/jy/go/phone.aspx?mbid=270&ituid=116")
                .header("X-Device-Token", uploader.deviceToken).post(body).build();
        // Uses the uploader's HTTP client and device token. enqueue runs the call asynchronously,
        // and ActionHandler, keyed 4, sends the outcome to the BitmapDownloadCallback.
        uploader.client.newCall(request).enqueue(new ActionHandler(uploader, 4, callback));
    }

    public final void setMarkdownText(TextView targetView, String content) {
        if (targetView == null) return;
        String text = content != null ? content : "";
        // The renderer is built lazily if onCreateView had no context. With no context at all the
        // text is set plain, without markdown.
        if (markdownRenderer == null && getContext() != null) {
            markdownRenderer = DeviceConnectHandler.buildClient(getContext()).build();
        }
        DeviceConnectHandler renderer = markdownRenderer;
        if (renderer == null) {
            targetView.setText(text);
            return;
        }
        renderer.renderMarkdown(targetView, text);
    }

    public final File createShareImageFile(String titleText) {
        // The title goes into the file name as given; only null or empty becomes "default", which
        // gives mindmap_default.png.
        String safeTitle = titleText == null || titleText.isEmpty() ? "default" : titleText;
        // Directory fallback order: external cache, then internal cache, then the JVM temp
        // directory, then the working directory.
        File baseDir = getContext() != null ? getContext().getExternalCacheDir() : null;
        if (baseDir == null && getContext() != null) {
            baseDir = getContext().getCacheDir();
        }
        if (baseDir == null) {
            baseDir = new File(System.getProperty("java.io.tmpdir", "."));
        }
        return new File(baseDir, "mindmap_" + safeTitle + ".png");
    }

    /**
     * Shows the bitmap full screen. A long press passes the bitmap to ActionLongClickListener 2,
     * and a double tap goes to ResponseHandler 11, which holds the dialog.
     */
    public final void showImagePreview(Bitmap bitmap) {
        if (!isAdded() || getContext() == null) return;
        Dialog previewDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LongPressView previewImageView = new LongPressView(getContext());
        previewImageView.setImageBitmap(bitmap);
        previewImageView.setOnLongClickListener(new ActionLongClickListener(this,2,bitmap));
        previewImageView.setOnDoubleTapListener(new ResponseHandler(previewDialog,11));
        previewDialog.setContentView(previewImageView);
        previewDialog.show();
    }

    /**
     * Null, empty and whitespace-only messages are ignored, so callers can pass optional text
     * straight in.
     */
    public final void showToast(String message) {
        if (getContext() == null || message == null || message.trim().isEmpty()) return;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 读取音频文件列表
     */
    public final void loadAudioFiles() {
        // Without a file manager (before onCreateView) the list is left untouched.
        if (fileManager == null) return;

        ArrayList<AudioFileInfo> audioFileList = new ArrayList<>();

        File audioDirectory = (File) fileManager.target;
        if (audioDirectory == null || !audioDirectory.exists()) {
            String path = audioDirectory == null ? "null" : audioDirectory.getAbsolutePath();
            Log.w("AudioFileManager", "音频目录不存在: " + path);
        } else {

            // Only files accepted by ExtensionFilenameFilter 1 are listed. listFiles can return
            // null on an I/O error, and that case is handled like an empty directory.
            File[] files = audioDirectory.listFiles(new ExtensionFilenameFilter(1));

            if (files != null && files.length > 0) {
                // 排序
                Arrays.sort(files, new CaseComparator(19));

                for (File file : files) {
                    AudioFileInfo audioFile = new AudioFileInfo();
                    audioFile.file = file;
                    audioFile.fileName = file.getName();
                    // Note the fields used here: createdAt holds the byte length, fileSize below
                    // holds the duration in milliseconds, and mimeType holds the display text.
                    audioFile.createdAt = file.length();
                    audioFile.lastModified = file.lastModified();

                    // -1 marks the duration as unknown, so the header fallback runs.
                    long duration = -1;

                    // 方式1: 使用MediaMetadataRetriever
                    MediaMetadataRetriever retriever = null;
                    // The retriever is always released in finally, even when setDataSource throws
                    // for an unreadable file.
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(file.getAbsolutePath());
                        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (durationStr != null && !durationStr.trim().isEmpty()) {
                            duration = Long.parseLong(durationStr.trim());
                        }
                    } catch (Exception e) {
                        Log.w("AudioFileManager", "MediaMetadataRetriever读取时长失败: " + e.getMessage());
                    } finally {
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                                Log.e("AudioFileManager", "释放MediaMetadataRetriever失败: " + e.getMessage());
                            }
                        }
                    }

                    // 方式2: 如果MediaMetadataRetriever失败，尝试读取WAV文件头
                    if (duration <= 0) {
                        WavFormatInfo wavInfo = null;
                        try (FileInputStream stream = new FileInputStream(file)) {
                            byte[] header = new byte[44];
                            // Accepts only a full 44-byte header with RIFF, WAVE and "fmt " tags
                            // and audio format 1. Anything else leaves wavInfo null and falls
                            // through to the byte-rate estimate.
                            if (stream.read(header) == 44 && new String(header, 0, 4).equals("RIFF")
                                    && new String(header, 8, 4).equals("WAVE")
                                    && new String(header, 12, 4).equals("fmt ")
                                    && AudioFileInfo.readLittleEndian(20, 2, header) == 1) {
                                int channels = AudioFileInfo.readLittleEndian(22, 2, header);
                                int sampleRate = AudioFileInfo.readLittleEndian(24, 4, header);
                                int bitsPerSample = AudioFileInfo.readLittleEndian(34, 2, header);
                                // The loop can only examine offset 36, since 36 + 8 = 44. If that
                                // chunk is not "data", the offset jumps past the header and the
                                // loop ends with wavInfo still null.
                                int offset = 36;
                                // 在文件头范围内查找 data 块
                                while (offset + 8 <= 44) {
                                    if (new String(header, offset, 4).equals("data")) {
                                        offset += 4;
                                        int dataSize = AudioFileInfo.readLittleEndian(offset, 4, header);
                                        wavInfo = new WavFormatInfo();
                                        wavInfo.sampleRate = sampleRate;
                                        wavInfo.bitsPerSample = bitsPerSample;
                                        wavInfo.channels = channels;
                                        wavInfo.dataSize = dataSize;
                                        break;
                                    }
                                    // Skips a chunk: 8 bytes of id and size plus its payload. A
                                    // large size pushes offset past 36, which ends the loop.
                                    offset += AudioFileInfo.readLittleEndian(offset + 4, 4, header) + 8;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("AudioFileManager", "读取WAV文件信息失败: " + e.getMessage());
                            wavInfo = null;
                        }

                        long fileSize = audioFile.createdAt;
                        if (wavInfo != null && wavInfo.sampleRate > 0 && wavInfo.bitsPerSample > 0 && wavInfo.channels > 0) {
                            // 计算音频时长 = (数据大小 / (采样率 * (位深/8) * 声道数)) * 1000毫秒
                            long dataSize = wavInfo.dataSize > 0 ? wavInfo.dataSize : Math.max(0, fileSize - 44);
                            // Bytes per second = bits / 8 × rate × channels. For example, 160000
                            // data bytes at 16-bit mono 8000 Hz gives 160000 / 16000 = 10 s, so
                            // 10000 ms.
                            duration = (long) ((dataSize / ((wavInfo.bitsPerSample / 8.0) * wavInfo.sampleRate * wavInfo.channels)) * 1000);
                            duration = Math.max(0, duration);
                        } else {
                            // 兜底实现，按每秒 32000 字节估算
                            long dataSize = Math.max(0, fileSize - 44);
                            // The estimate uses 32000 bytes per second after a 44-byte header. A
                            // 320044-byte file gives 320000 / 32000 = 10 s, so 10000 ms; a file of
                            // 44 bytes or less gives 0.
                            if (dataSize > 0) {
                                duration = (long) ((dataSize / 32000.0) * 1000);
                                duration = Math.max(0, duration);
                            } else {
                                duration = 0;
                            }
                        }
                    }
                    audioFile.fileSize = duration;

                    // 格式化显示时长信息
                    String displayDuration;
                    double seconds = duration / 1000.0;
                    // Under a minute it shows one decimal, so 5300 ms is "5.3秒". Otherwise it
                    // shows whole minutes and seconds, so 75500 ms is "1分15秒".
                    if (seconds < 60) {
                        displayDuration = String.format(java.util.Locale.getDefault(), "%.1f秒", seconds);
                    } else {
                        int minutes = (int) (seconds / 60);
                        int remainingSeconds = (int) (seconds % 60);
                        displayDuration = String.format(java.util.Locale.getDefault(), "%d分%d秒", minutes, remainingSeconds);
                    }

                    audioFile.mimeType = displayDuration;
                    audioFileList.add(audioFile);
                }
            }

            Log.d("AudioFileManager", "找到 " + audioFileList.size() + " 个音频文件");
        }

        // 更新音频文件列表
        this.audioFiles.clear();
        // Clearing and refilling the existing list keeps the object the adapter was given in
        // onCreateView valid.
        this.audioFiles.addAll(audioFileList);

        // The playing file no longer exists, so pending status updates are cancelled and playback
        // state goes back to idle. That stops the UI from pointing at a missing entry.
        if (currentFilePath != null && findAudioFileByPath(currentFilePath) == null) {
            cancelPendingUpdates();
            currentFilePath = null;
            playbackPositionMs = 0;
            decodedPositionMs = 0;
            isPlaying = false;
            isPaused = false;
        }

        // 刷新适配器
        if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
        }

        Log.i("BLEAudioFragment", "音频文件列表已刷新，共 " + audioFiles.size() + " 个文件");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BLEAudioFragment_DEBUG", "onCreateView被调用！！！");

        // All view lookups below assume this layout has those ids; a missing one would make the
        // setOnClickListener calls throw.
        View view = inflater.inflate(R.layout.fragment_ble_audio, container, false);

        // 初始化UI
        startButton = view.findViewById(R.id.start_button);
        stopButton = view.findViewById(R.id.stop_button);
        playButton = view.findViewById(R.id.play_button);
        statusText = view.findViewById(R.id.status_text);
        audioList = view.findViewById(R.id.audio_list);
        ImageButton exitBtn = view.findViewById(R.id.exit_btn);
        // The four ActionClickListener keys, 0 to 3, decide which action each button runs.
        exitBtn.setOnClickListener(new ActionClickListener(this,0));
        startButton.setOnClickListener(new ActionClickListener(this,1));
        stopButton.setOnClickListener(new ActionClickListener(this,2));
        playButton.setOnClickListener(new ActionClickListener(this,3));

        // 初始化音频文件管理器
        fileManager = new TaskDispatcher(25,false);

        // Recordings go under the app's external Music directory when storage is mounted, and
        // under internal files otherwise, always in a RecordedAudio subfolder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            (fileManager).target = new File(externalDir, "RecordedAudio");
        } else {
            File internalDir = getContext().getFilesDir();
            (fileManager).target = new File(internalDir, "RecordedAudio");
        }

        // A failed mkdirs is only logged. loadAudioFiles then finds no directory and shows an
        // empty list.
        if (!((File) fileManager.target).exists()) {
            boolean created = ((File) fileManager.target).mkdirs();
            if (created) {
                Log.i("AudioFileManager", "音频目录创建成功: " + ((File) fileManager.target).getAbsolutePath());
            } else {
                Log.e("AudioFileManager", "音频目录创建失败: " + ((File) fileManager.target).getAbsolutePath());
            }
        }

        // 初始化音频播放组件
        audioFiles = new ArrayList<>();
        // audioFiles is created above, before the adapter and before loadAudioFiles, which calls
        // clear() on it and would throw if it were null.
        audioDecoderHolder = new AudioPlayer();
        audioDecoderHolder.listener = new ChannelManager(this,9);
        Context ctx = getContext();
        // These services need a context and are skipped without one. Each caller checks for null
        // and reports through onSummaryFailed or a fallback.
        if (ctx != null) {
            uploader = new FileUploader(ctx);
            taskSubmitter = new TranscribeSubmitter();
            summaryService = new ResultCacheManager(ctx);
            markdownRenderer = DeviceConnectHandler.buildClient(ctx).build();
        }
        // Created unconditionally because it takes no context. summarizeTranscript also recreates
        // it if it is null.
        summaryCache = new ArticleAiService(0);

        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setItemAnimator(null);

        audioAdapter = new MultiTypeAdapter(this, audioFiles);
        audioList.setAdapter(audioAdapter);
        // Runs after the adapter is attached, so the first notifyDataSetChanged reaches the
        // visible list.
        loadAudioFiles();

        // A decoder that fails to construct leaves opusDecoder null, and one that is not
        // initialized stays assigned. startDecoding rejects both.
        try {
            opusDecoder = new OpusDecoder();
            if (opusDecoder.initialized) {
                Log.i(TAG, "Opus解码器初始化成功");
            } else {
                Log.e(TAG, "Opus解码器初始化失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "Opus解码器初始化异常: " + e.getMessage(), e);

        }


        // 注册Fragment到App
        App.getInstance().setActiveBleAudioFragment(this);

        // Shows the initial idle status once statusText is bound.
        updateStatusText();

        // 检查是否需要自动开始解码
        try {
            // When the launching intent has AUTO_START_DECODING, StatusRunnable 2 is posted one
            // second later on mainHandler, which onDestroy drains.
            if (getActivity() != null && getActivity().getIntent() != null) {
                boolean autoStartDecoding = getActivity().getIntent().getBooleanExtra("AUTO_START_DECODING", false);
                if (autoStartDecoding) {
                    Log.d(TAG, "检测到自动开始解码标志，准备自动开始解码");
                    // 延迟1秒后开始
                    mainHandler.postDelayed(new StatusRunnable(this,2), 1000);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查自动开始解码时出错: " + e.getMessage());
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        // Shutdown order: pending callbacks are removed first, then the active summary key, then
        // any running recording is finished, and only after that are the decoder and player
        // released.
        super.onDestroy();
        decodeHandler.removeCallbacks(decodeTickRunnable);
        cancelPendingUpdates();
        // Drops every pending message on mainHandler, including posted summary results and errors,
        // so none of them touch a destroyed view.
        mainHandler.removeCallbacksAndMessages(null);
        // Removes the active key of a summary still in progress, because its callback will no
        // longer update this fragment.
        if (summaryService != null && currentTaskId != null && !currentTaskId.isEmpty()) {
            ResultCacheManager.removeActiveKey(currentTaskId);
        }
        isSummarizing = false;
        currentTaskId = null;
        pendingTaskText = null;
        // 停止解码（如果正在进行）
        if (isDecoding) {
            // finishDecoding catches its own exceptions, so a failed stop does not block the
            // releases below.
            finishDecoding();
        }


        if (opusDecoder != null) {
            opusDecoder.release();
        }

        // 清除Fragment注册
        App.getInstance().setActiveBleAudioFragment(null);

        // The listener is cleared before release so no player callback can reach this fragment
        // during teardown.
        if (audioDecoderHolder != null) {
            audioDecoderHolder.listener = null;
            audioDecoderHolder.release();
            audioDecoderHolder = null;
        }
        currentFilePath = null;
        decodedPositionMs = 0;
        playbackPositionMs = 0;
        isPlaying = false;
        isPaused = false;
    }

    /**
     * Precondition: opusDecoder must exist and be initialized. Every failure path goes through
     * stopDecodingWithError, which closes a partly opened writer and shows the message.
     */
    public final void startDecoding() {
        if (isDecoding) {
            Log.w(TAG, "解码正在进行中，忽略重复启动");
            return;
        }

        if (opusDecoder == null || !opusDecoder.initialized) {
            Log.e(TAG, "Opus解码器未初始化，无法开始解码");
            stopDecodingWithError("录音启动失败：音频通道未就绪，请重新连接眼镜后重试");
            return;
        }

        try {
            // 创建输出文件，放到录音文件目录
            File writeDir = (File) fileManager.target;

            // 生成文件名
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    java.util.Locale.getDefault()).format(new Date());
            // Second-resolution timestamp name. A later start within the same second gets a
            // numbered suffix.
            String baseFileName = timestamp + ".wav";

            outputFile = new File(writeDir, baseFileName);
            for (int i = 1; outputFile.exists(); i++) {
                outputFile = new File(writeDir, timestamp + "_" + i + ".wav");
            }

            // 初始化 WAV 写入器（输入为原始 PCM）
            int[] decoderFormat = {8000, 1, 20, 16000};
            // Only the first two entries are used, as sample rate 8000 and 1 channel.
            // finishDecoding divides sampleCount by this rate.
            int outSampleRate = decoderFormat[0];
            int outChannels = decoderFormat[1];
            wavWriter = new WavFileWriter();
            wavWriter.sampleRate = outSampleRate;
            wavWriter.channels = outChannels;
            wavWriter.sampleCount = 0;
            wavWriter.writing = false;
            // A false return means no file was opened. isDecoding is still false at this point, so
            // the error path sends no stop command.
            if (!wavWriter.start(outputFile)) {
                Log.e(TAG, "无法创建WAV文件，startWriting返回false");
                stopDecodingWithError("录音启动失败：无法创建录音文件，请检查手机存储空间后重试");
                return;
            }

            // 更新状态
            isDecoding = true;
            // Counters and flags are reset only after the file is open, so a failed start leaves
            // the previous session's values.
            decodedFrames = 0;
            totalDecodedSamples = 0;
            hasStalled = false;
            stallCount = 0;

            Log.d("BLEAudioFragment_DEBUG", "开始解码: isDecoding=" + isDecoding + ", decodedFrames=" + decodedFrames + ", totalDecodedSamples=" + totalDecodedSamples);

            updateStatusText();

            Log.i(TAG, "开始Opus解码，输出文件: " + outputFile.getName());

            Log.d("BLEAudioFragment_DEBUG", "准备调用MainActivity.startAudioDecoding()...");
            // Decoding is started in MainActivity before the device gets command 1. Without a
            // MainActivity this is only logged, and the session continues.
            MainActivity mainActivity = App.getInstance().getMainActivity();
            if (mainActivity != null) {
                mainActivity.startAudioDecoding();
                Log.d("BLEAudioFragment_DEBUG", "已调用MainActivity.startAudioDecoding()！");
            } else {
                Log.e("BLEAudioFragment_DEBUG", "无法获取MainActivity，无法调用startAudioDecoding()！");
            }

            sendAudioCommand(1);

            decodeHandler.removeCallbacks(decodeTickRunnable);
            stallCount = 0;
            hasStalled = false;
            // The tick first runs 1.2 s after start. The earlier removeCallbacks keeps any earlier
            // tick from being left alongside it.
            decodeHandler.postDelayed(decodeTickRunnable, 1200);


        } catch (Exception e) {
            Log.e(TAG, "开始解码失败: " + e.getMessage(), e);
            stopDecodingWithError("录音启动失败：请重新连接眼镜后重试");
        }
    }


    /**
     * 停止解码并封装为 WAV
     */
    public final void finishDecoding() {
        // A second stop request, or a stop with no recording, does nothing.
        if (!isDecoding) {
            Log.w(TAG, "没有正在进行的解码，忽略停止请求");
            return;
        }

        try {
            // Cleared before any other step, so if a later step throws, the fragment still counts
            // as stopped.
            isDecoding = false;

            decodeHandler.removeCallbacks(decodeTickRunnable);

            hasStalled = false;
            stallCount = 0;

            // The device gets command 0 before the writer is closed.
            sendAudioCommand(0);

            // 封装成 WAV
            if (wavWriter != null) {
                wavWriter.stop();
                // Duration in seconds is samples divided by rate. For example, 80000 samples at
                // 8000 Hz logs "10.00秒".
                double duration = (double) wavWriter.sampleCount / (double) wavWriter.sampleRate;
                Log.i(TAG, String.format("解码完成，时长: %.2f秒，文件: %s",
                        duration, outputFile.getName()));
            }

            Log.d("BLEAudioFragment_DEBUG", "准备调用MainActivity.stopAudioDecoding()...");
            MainActivity mainActivity = App.getInstance().getMainActivity();
            if (mainActivity != null) {
                mainActivity.stopAudioDecoding();
                Log.d("BLEAudioFragment_DEBUG", "已调用MainActivity.stopAudioDecoding()！");
            } else {
                Log.e("BLEAudioFragment_DEBUG", "无法获取MainActivity，无法调用stopAudioDecoding()！");
            }

            // 刷新文件列表
            loadAudioFiles();

            // Runs after loadAudioFiles, so the status and the list show the new recording
            // together.
            updateStatusText();

        } catch (Exception e) {
            Log.e(TAG, "停止解码失败: " + e.getMessage(), e);
        }
    }

    /**
     * 发送音频控制命令
     * functionCode: 1=开始录音/解码，0=停止录音/解码
     */
    public final void sendAudioCommand(int functionCode) {
        // functionCode 1 starts device recording and 0 stops it. The code is passed to
        // MainActivity.sendBleAudioControl unchanged.
        Log.d("BLEAudioFragment_DEBUG", "sendAudioCommand被调用，functionCode=" + functionCode);

        // BLUETOOTH_CONNECTED from the arguments is only logged; it is not a condition for
        // sending.
        boolean isBluetoothConnected = false;
        if (getArguments() != null) {
            isBluetoothConnected = getArguments().getBoolean("BLUETOOTH_CONNECTED", false);
        }
        Log.d("BLEAudioFragment_DEBUG", "sendAudioCommand: isBluetoothConnected=" + isBluetoothConnected + ", getActivity()=" + getActivity());

        Log.d("BLEAudioFragment_DEBUG", "尝试通过App获取MainActivity...");
        MainActivity mainActivity = App.getInstance().getMainActivity();
        Log.d("BLEAudioFragment_DEBUG", "App.getInstance().getMainActivity()=" + mainActivity);

        // Whether the command goes out depends only on App currently holding a MainActivity. With
        // none, the command is lost and just logged.
        if (mainActivity != null) {
            Log.d("BLEAudioFragment_DEBUG", "通过App获取到MainActivity，准备发送命令...");
            mainActivity.sendBleAudioControl(functionCode);
            Log.d("BLEAudioFragment_DEBUG", "已发送命令（functionCode=" + functionCode + "）");
        } else {
            Log.e("BLEAudioFragment_DEBUG", "无法获取MainActivity，无法发送命令！");
        }
    }

    /**
     * The names the summary chain's callbacks (TaggedHolder, RequestCallback, DispatchTask,
     * WorkerHolder) use for the steps above.
     */
    public static void requestSummary(BleAudioFragment fragment, String audioUrl, String audioName, String taskKey, int audioId) {
        submitTranscribeTask(fragment, audioUrl, audioName, taskKey, audioId);
    }

    public static void submitTranscription(BleAudioFragment fragment, String audioUrl, String audioName, String taskKey, int audioId) {
        submitTranscribeTask(fragment, audioUrl, audioName, taskKey, audioId);
    }

    public final void uploadSummaryFile(File audioFile, int audioId) {
        uploadAudioFile(audioFile, audioId);
    }

    public final void showSummaryResult(ComponentHolder transcribeData, String taskId) {
        summarizeTranscript(transcribeData, taskId);
    }

    public final void onSummaryFinished(ComponentHolder transcribeData, String summaryText) {
        onSummarySucceeded(transcribeData, summaryText);
    }

    public final void showSummaryError(String reason) {
        onSummaryFailed(reason);
    }

    public final void showError(String reason) {
        onSummaryFailed(reason);
    }
}
