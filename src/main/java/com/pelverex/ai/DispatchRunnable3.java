/*
 * Runs one deferred action on an activity, chosen by an integer kind. The types of target and
 * payload depend on that kind, and run() casts both. Several kinds write speech audio bytes to a
 * temporary WAV file and build a MediaPlayer. They start it directly, or hand a runnable to a
 * Bluetooth helper's playTtsWithAudioRoute. For the vocabulary and speaking-practice screens that
 * runnable is another DispatchRunnable3 of kind 9, 15 or 18, which starts the player only if it is
 * still current. Other kinds react to room, summary, recording and order results, and kinds 22 and
 * 28 send order HTTP requests with callbacks built here. Any unlisted kind counts down an int
 * array and runs a filter task at zero.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.VocabularyItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.TransferState;
import com.pelverex.ai.util.AppUtils;

import app.dispatch2.TaggedHolder;
import com.pelverex.ai.LogHelper;
import L4.ComponentHolder;
import transcript.TranscriptResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

// Runnable that performs one of several UI actions, selected by kind
public final class DispatchRunnable3 implements Runnable {
    /**
     * Chooses the branch in run(). Each value fixes the types that target and payload must have,
     * and a mismatch fails with ClassCastException when run() executes.
     */
    public final int kind;
    /**
     * The object the branch acts on: an activity, a callback or dispatcher that holds one, or, for
     * the default branch, a one-element int array.
     */
    public final Object target;
    /**
     * Branch-specific data such as audio bytes, a message, a MediaPlayer, an Order, a loaded list
     * or a task. Only kind 13 tests it for null.
     */
    public final Object payload;

    /**
     * The argument order is target, kind, payload. Kinds 10, 16 and 20 call it with the activity,
     * the replay kind and the freshly prepared player.
     */
    public DispatchRunnable3(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // No branch switches threads, so the view, Toast and dialog calls run on whatever thread
        // invokes run().
        switch (this.kind) {
            case 0:
                // Kind 0 plays one queued speech clip on the interpretation screen. The activity
                // is the callback's secondary field, and the payload is the audio bytes.
                DispatchingCallback dispatchingCallback = (DispatchingCallback) this.target;
                byte[] audioData = (byte[]) this.payload;
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = (SimultaneousInterpretationActivity) dispatchingCallback.secondary;
                try {
                    // The previous player is released and nulled before a new one is created, so
                    // the field never drops a player that was not released.
                    if (simultaneousInterpretationActivity.mediaPlayer != null) {
                        simultaneousInterpretationActivity.mediaPlayer.release();
                        simultaneousInterpretationActivity.mediaPlayer = null;
                    }
                    // The bytes go to a uniquely named file in the cache directory because the
                    // player is given a file path. The same File is handed to both listeners,
                    // built with 2, so they can act on it after playback.
                    File audioFile = File.createTempFile("azure_tts_", ".wav", simultaneousInterpretationActivity.getCacheDir());
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(audioFile)) {
                        fos.write(audioData);
                    }
                    simultaneousInterpretationActivity.mediaPlayer = new MediaPlayer();
                    simultaneousInterpretationActivity.mediaPlayer.setAudioStreamType(simultaneousInterpretationActivity.bluetoothManager != null ? BluetoothScoManager.getPreferredAudioMode() : 0);
                    simultaneousInterpretationActivity.mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    // prepare() runs synchronously, and an IOException from unreadable data lands
                    // in the catch below.
                    simultaneousInterpretationActivity.mediaPlayer.prepare();
                    // The local reference pins this exact player for PlaybackTask, even if the
                    // field is reassigned before the routed start happens.
                    MediaPlayer player = simultaneousInterpretationActivity.mediaPlayer; // Capture for audio routing callback
                    simultaneousInterpretationActivity.mediaPlayer.setOnCompletionListener(new AudioCompletionListener(simultaneousInterpretationActivity, audioFile, 2));
                    simultaneousInterpretationActivity.mediaPlayer.setOnErrorListener(new MediaErrorListener2(simultaneousInterpretationActivity, audioFile, 2));
                    // With a Bluetooth manager the start is left to playTtsWithAudioRoute and
                    // PlaybackTask; without one, playback starts at once.
                    if (simultaneousInterpretationActivity.bluetoothManager != null) {
                        simultaneousInterpretationActivity.bluetoothManager.playTtsWithAudioRoute(new PlaybackTask(simultaneousInterpretationActivity, player, 0));
                    } else {
                        simultaneousInterpretationActivity.mediaPlayer.start();
                    }
                } catch (java.io.IOException e) {
                    com.baidu.mapapi.map.f_2.s(e, new StringBuilder("播放音频数据失败: "), "SimultaneousInterpretationActivity");
                    // On an IOException the speaking flag is cleared and the next queued speech is
                    // tried, so one bad clip does not block the queue.
                    simultaneousInterpretationActivity.speaking = false;
                    simultaneousInterpretationActivity.playNextSpeech();
                }
                // Runs after the success path and after the IOException path alike, so each such
                // dispatch removes the head of speechQueue.
                simultaneousInterpretationActivity.speechQueue.poll();
                break;
            // Regeneration failed. The fourth option's label goes back to 重新生成 and is re-enabled
            // so the user can retry, and the payload text is appended to the toast.
            case 1:
                ((SimulSummaryCallback) this.target).activity.optionFour.setText("重新生成");
                SimultaneousSummaryActivity activity = ((SimulSummaryCallback) this.target).activity;
                activity.optionFour.setEnabled(true);
                Toast.makeText(activity, "重新生成失败: " + ((String) this.payload), Toast.LENGTH_LONG).show();
                break;
            case 2:
                // Mind-map regeneration succeeded. The payload TextView is the button to restore,
                // and showMindMap runs only when currentTab is 3.
                ActionHandler actionHandler = (ActionHandler) this.target;
                TextView textView = (TextView) this.payload;
                textView.setText("重新生成");
                textView.setEnabled(true);
                SimultaneousSummaryActivity activity2 = (SimultaneousSummaryActivity) actionHandler.payload;
                Toast.makeText(activity2, "思维导图已重新生成", Toast.LENGTH_SHORT).show();
                if (activity2.currentTab == 3) {
                    activity2.showMindMap();
                    break;
                }
                break;
            // Joins the room whose id is the payload, passing an empty string as the second
            // argument.
            case 3:
                ((SpeakDoubleActivity) this.target).joinRoom((String) this.payload, "");
                break;
            case 4:
                // The room was destroyed. inCall is cleared first, then the summary recording
                // stops with reason room_destroyed, the socket disconnects if present, and
                // playback and recording stop. The control buttons are redrawn last, so they
                // reflect all of these changes.
                SpeakDoubleActivity activity3 = ((SpeakRoomEventListener) this.target).activity;
                activity3.inCall = false;
                activity3.stopSummaryRecording("room_destroyed");
                if (activity3.webSocketClient != null) {
                    activity3.webSocketClient.disconnect();
                }
                activity3.stopPlayback();
                activity3.stopRecording();
                Log.w("SpeakDoubleActivity", "房间已销毁: " + ((String) this.payload));
                activity3.refreshControlButtons();
                break;
            case 5:
                // Sending the invite failed. The message is logged, and a dialog with one
                // acknowledge button asks the user to check the network and whether the other
                // party is online.
                ActionHandler actionHandler2 = (ActionHandler) this.target;
                String str = (String) this.payload;
                Log.e("SpeakDoubleActivity", "邀请发送失败: " + str);
                SpeakDoubleActivity activity4 = (SpeakDoubleActivity) actionHandler2.payload;
                AppUtils.showConfirmDialog(activity4, "邀请发送失败", "请检查手机网络，并确认对方在线后重试。", "知道了", null, null, null);
                break;
            case 6:
                // The summary task finished. Buttons are refreshed in every case, but the summary
                // screen is opened only while the activity is neither finishing nor destroyed.
                TaggedHolder summaryTaskCallback = (TaggedHolder) this.target;
                SpeakDoubleActivity activity7 = (SpeakDoubleActivity) summaryTaskCallback.secondary;
                activity7.refreshControlButtons();
                if (!activity7.isFinishing() && !activity7.isDestroyed()) {
                    ComponentHolder meetingResult = (ComponentHolder) this.payload;
                    TranscriptResult transcript = (TranscriptResult) meetingResult.secondary;
                    String transcriptText;
                    if (transcript == null) {
                        transcriptText = "";
                    } else {
                        // One line per segment: [mm:ss-mm:ss] 说话人<speaker>: <text>
                        StringBuilder builder = new StringBuilder();
                        // For example, startTime 65000, elapsed 72500, name 2 and path hi give
                        // [01:05-01:12] 说话人2: hi, because integer division drops the fractional
                        // seconds.
                        for (TransferState segment : (ArrayList<TransferState>) transcript.sentences) {
                            // The separator is added before every segment except the first, so the
                            // text has no trailing newline and no segments gives an empty string.
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append("[");
                            int startSeconds = (int) segment.startTime / 1000;
                            builder.append(String.format("%02d:%02d", startSeconds / 60, startSeconds % 60));
                            builder.append("-");
                            int endSeconds = (int) segment.elapsed / 1000;
                            builder.append(String.format("%02d:%02d", endSeconds / 60, endSeconds % 60));
                            builder.append("] 说话人");
                            builder.append(segment.name);
                            builder.append(": ");
                            builder.append(segment.path);
                        }
                        transcriptText = builder.toString();
                    }
                    String summaryJson = (String) meetingResult.tertiary;
                    String paragraphSummary;
                    // The paragraph summary becomes an empty string in each of these cases: a null
                    // or empty JSON, no Summarization object, a missing or JSON-null
                    // ParagraphSummary, or any parse or conversion exception.
                    if (summaryJson != null && !summaryJson.isEmpty()) {
                        try {
                            JsonObject summaryObject = new Gson().fromJson(summaryJson, JsonObject.class);
                            if (summaryObject.has("Summarization") && summaryObject.get("Summarization").isJsonObject()) {
                                JsonObject summarization = summaryObject.get("Summarization").getAsJsonObject();
                                if (summarization.has("ParagraphSummary") && !summarization.get("ParagraphSummary").isJsonNull()) {
                                    paragraphSummary = summarization.get("ParagraphSummary").getAsString();
                                } else {
                                    paragraphSummary = "";
                                }
                            } else {
                                paragraphSummary = "";
                            }
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("提取段落摘要失败: "), "SpeakDoubleActivity");
                            paragraphSummary = "";
                        }
                    } else {
                        paragraphSummary = "";
                    }
                    Intent summaryIntent = new Intent(activity7, SimultaneousSummaryActivity.class);
                    // An empty transcript is replaced with a placeholder so the extra is never
                    // empty, and a null task id becomes an empty string.
                    summaryIntent.putExtra("extra_chat_history", transcriptText.isEmpty() ? "暂无转写内容" : transcriptText);
                    String taskId = (String) meetingResult.quaternary;
                    summaryIntent.putExtra("extra_task_id_for_cache", taskId != null ? taskId : "");
                    // The paragraph summary extra is added only when non-empty, so the receiving
                    // screen sees it as absent otherwise.
                    if (paragraphSummary != null && !paragraphSummary.isEmpty()) {
                        summaryIntent.putExtra("extra_paragraph_summary", paragraphSummary);
                    }
                    activity7.startActivity(summaryIntent);
                }
                break;
            case 7:
                // A Bluetooth error is logged, and then the activity re-reads its Bluetooth
                // status.
                SpeakDoubleHolder speakDoubleHolder = (SpeakDoubleHolder) this.target;
                String str2 = (String) this.payload;
                Log.e("SpeakDoubleActivity", "蓝牙错误: " + str2);
                speakDoubleHolder.activity.refreshBluetoothStatus();
                break;
            case 8:
                // The join succeeded. roomId is stored first, then the call is auto-joined with
                // reason join_room_success and room events are subscribed for the same id.
                SpeakDoubleHolder speakDoubleHolder2 = (SpeakDoubleHolder) this.target;
                String str3 = (String) this.payload;
                speakDoubleHolder2.activity.roomId = str3;
                Log.d("SpeakDoubleActivity", "加入语音房间成功: " + str3);
                speakDoubleHolder2.activity.autoJoinCall("join_room_success");
                speakDoubleHolder2.activity.subscribeRoom(str3);
                break;
            case 9:
                // Deferred start after Bluetooth routing. The player starts only if it is still
                // the activity's current one, so a clip replaced in the meantime stays silent. A
                // failing start clears the audio.
                MediaPlayer isCurrentPlayer = (MediaPlayer) this.payload;
                SpeakingPracticeActivity activity5 = (SpeakingPracticeActivity) this.target;
                if (activity5.mediaPlayer == isCurrentPlayer) {
                    try {
                        isCurrentPlayer.start();
                    } catch (Exception e2) {
                        activity5.stopAndClearAudio();
                    }
                    break;
                }
                break;
            case 10:
                // Follows the same write, prepare and play steps as kind 0 for speaking practice.
                // Here stopAndClearAudio runs first, the file is kept on the activity,
                // try-with-resources closes the stream, and any Exception clears the audio.
                SpeakingPracticeCallback speakingPracticeCallback = (SpeakingPracticeCallback) this.target;
                byte[] audioData2 = (byte[]) this.payload;
                SpeakingPracticeActivity speakingPracticeActivity = speakingPracticeCallback.activity;
                try {
                    speakingPracticeActivity.stopAndClearAudio();
                    speakingPracticeActivity.audioFile = File.createTempFile("speaking_", ".wav", speakingPracticeActivity.getCacheDir());
                    try (FileOutputStream fosSpeaking = new FileOutputStream(speakingPracticeActivity.audioFile)) {
                        fosSpeaking.write(audioData2);
                    }
                    speakingPracticeActivity.mediaPlayer = new MediaPlayer();
                    speakingPracticeActivity.mediaPlayer.setAudioStreamType(speakingPracticeActivity.bluetoothRouter != null ? BluetoothScoManager.getPreferredAudioMode() : 0);
                    speakingPracticeActivity.mediaPlayer.setDataSource(speakingPracticeActivity.audioFile.getAbsolutePath());
                    speakingPracticeActivity.mediaPlayer.prepare();
                    MediaPlayer isCurrentPlayer2 = speakingPracticeActivity.mediaPlayer;
                    speakingPracticeActivity.mediaPlayer.setOnCompletionListener(new MediaCompletionListener(speakingPracticeActivity, 1));
                    speakingPracticeActivity.mediaPlayer.setOnErrorListener(new MediaErrorListener3(speakingPracticeActivity, 1));
                    if (speakingPracticeActivity.bluetoothRouter != null) {
                        // The replay is a kind 9 instance holding this exact player, which gives
                        // the identity check there its meaning.
                        speakingPracticeActivity.bluetoothRouter.playTtsWithAudioRoute(new DispatchRunnable3(speakingPracticeActivity, 9, isCurrentPlayer2));
                    } else {
                        speakingPracticeActivity.mediaPlayer.start();
                    }
                } catch (Exception e3) {
                    speakingPracticeActivity.stopAndClearAudio();
                }
                break;
            case 11:
                // The result map is passed on only while the activity is neither finishing nor
                // destroyed; otherwise it is dropped.
                UrineAnalyzerActivity urineAnalyzerActivity = (UrineAnalyzerActivity) this.target;
                if (!urineAnalyzerActivity.isFinishing() && !urineAnalyzerActivity.isDestroyed()) {
                    urineAnalyzerActivity.handleUrineResult((HashMap) this.payload);
                    break;
                }
                break;
            // Shows the 注销 failure toast on the profile callback's activity, with the payload
            // message appended.
            case 12:
                Toast.makeText(((UserProfileCallback) this.target).activity, "注销失败: " + ((String) this.payload), Toast.LENGTH_SHORT).show();
                break;
            case 13:
                // Recording failed. The status text and recording flag are reset, and any pending
                // runnable is removed from the handler so it does not fire for this attempt.
                DeviceEventDispatcher deviceEventDispatcher = (DeviceEventDispatcher) this.target;
                VideoRecordActivity activity6 = (VideoRecordActivity) deviceEventDispatcher.owner;
                activity6.infoText.setText("录像失败");
                VideoRecordActivity.setRecording(activity6, false);
                if (activity6.pendingRunnable != null) {
                    activity6.handler.removeCallbacks(activity6.pendingRunnable);
                }
                String str5 = (String) this.payload;
                // The payload picks the reaction. A message containing 未连接 opens the disconnected
                // dialog, the file-creation message gives a storage hint, and anything else,
                // including null, gives a generic retry toast.
                if (str5 != null && str5.contains("未连接")) {
                    AppUtils.showDisconnectedDialog(activity6, "智能眼镜");
                    break;
                } else if (str5 != null && str5.contains("创建录像文件失败")) {
                    Toast.makeText(activity6, "录像启动失败：无法创建录像文件，请检查手机存储空间后重试。", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    Toast.makeText(activity6, "录像启动失败，请重试。", Toast.LENGTH_LONG).show();
                    break;
                }
            case 14:
                VocabularyActivity vocabularyActivity3 = (VocabularyActivity) this.target;
                // Deletes a word by id. Saving and updating the cache happen under a lock on the
                // repository object. If no id matches, nothing is written, yet refreshWords still
                // runs and the deleted toast still shows.
                VocabularyItem vocabularyItem = (VocabularyItem) this.payload;
                long itemId = vocabularyItem.getId();
                synchronized (vocabularyActivity3.vocabularyRepository) {
                    List items = vocabularyActivity3.vocabularyRepository.loadItems();
                    Iterator iterator = items.iterator();
                    // Remove the first item with the same id, then store the list
                    while (iterator.hasNext()) {
                        // Only the first matching item is removed, and the break ends iteration
                        // straight after iterator.remove().
                        if (((VocabularyItem) iterator.next()).getId() == itemId) {
                            iterator.remove();
                            vocabularyActivity3.vocabularyRepository.saveItems(items);
                            vocabularyActivity3.vocabularyRepository.rebuildIndex(items);
                            break;
                        }
                    }
                }
                vocabularyActivity3.refreshWords();
                Toast.makeText(vocabularyActivity3, "已删除", Toast.LENGTH_SHORT).show();
                break;
            case 15:
                VocabularyActivity vocabularyActivity = (VocabularyActivity) this.target;
                // Works like kind 9 for the vocabulary screen: it starts only the still-current
                // player and releases it if start throws.
                MediaPlayer isCurrentPlayer3 = (MediaPlayer) this.payload;
                if (vocabularyActivity.mediaPlayer == isCurrentPlayer3) {
                    try {
                        isCurrentPlayer3.start();
                    } catch (Exception e4) {
                        vocabularyActivity.releasePlayer();
                    }
                    break;
                }
                break;
            case 16:
                DeviceEventDispatcher deviceEventDispatcher3 = (DeviceEventDispatcher) this.target;
                // Plays vocabulary speech like kind 10. The replay uses kind 15, and any failure
                // releases the player and shows the exception message.
                byte[] audioData3 = (byte[]) this.payload;
                VocabularyActivity vocabularyActivity2 = (VocabularyActivity) deviceEventDispatcher3.owner;
                try {
                    vocabularyActivity2.releasePlayer();
                    vocabularyActivity2.tempAudioFile = File.createTempFile("vocab_tts_", ".wav", vocabularyActivity2.getCacheDir());
                    try (FileOutputStream fosVocab = new FileOutputStream(vocabularyActivity2.tempAudioFile)) {
                        fosVocab.write(audioData3);
                    }
                    vocabularyActivity2.mediaPlayer = new MediaPlayer();
                    vocabularyActivity2.mediaPlayer.setAudioStreamType(vocabularyActivity2.bluetoothHelper != null ? BluetoothScoManager.getPreferredAudioMode() : 0);
                    vocabularyActivity2.mediaPlayer.setDataSource(vocabularyActivity2.tempAudioFile.getAbsolutePath());
                    vocabularyActivity2.mediaPlayer.prepare();
                    MediaPlayer isCurrentPlayer4 = vocabularyActivity2.mediaPlayer;
                    vocabularyActivity2.mediaPlayer.setOnCompletionListener(new MediaCompletionListener(vocabularyActivity2, 2));
                    vocabularyActivity2.mediaPlayer.setOnErrorListener(new MediaErrorListener3(vocabularyActivity2, 2));
                    if (vocabularyActivity2.bluetoothHelper != null) {
                        vocabularyActivity2.bluetoothHelper.playTtsWithAudioRoute(new DispatchRunnable3(vocabularyActivity2, 15, isCurrentPlayer4));
                    } else {
                        vocabularyActivity2.mediaPlayer.start();
                    }
                } catch (Exception e5) {
                    vocabularyActivity2.releasePlayer();
                    Toast.makeText(vocabularyActivity2, "播放失败：" + e5.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 17:
                // Shows a playback failure toast on the vocabulary screen with the payload
                // message.
                String str6 = (String) this.payload;
                Toast.makeText(((VocabularyActivity) ((DeviceEventDispatcher) this.target).owner), "播放失败：" + str6, Toast.LENGTH_SHORT).show();
                break;
            case 18:
                VocabularyPracticeActivity vocabularyPracticeActivity = (VocabularyPracticeActivity) this.target;
                // Works like kind 9 for vocabulary practice, with releaseAudio as the cleanup on a
                // failed start.
                MediaPlayer isCurrentPlayer5 = (MediaPlayer) this.payload;
                if (vocabularyPracticeActivity.mediaPlayer == isCurrentPlayer5) {
                    try {
                        isCurrentPlayer5.start();
                    } catch (Exception e6) {
                        vocabularyPracticeActivity.releaseAudio();
                    }
                    break;
                }
                break;
            case 19:
                // Shows a playback failure toast on the vocabulary practice screen with the
                // payload message.
                String str7 = (String) this.payload;
                Toast.makeText(((VocabularyPracticeActivity) ((DeviceEventDispatcher) this.target).owner), "播放失败：" + str7, Toast.LENGTH_SHORT).show();
                break;
            case 20:
                // Works like kind 16 for vocabulary practice, with replay kind 18 and no toast on
                // failure.
                DeviceEventDispatcher deviceEventDispatcher4 = (DeviceEventDispatcher) this.target;
                byte[] audioData4 = (byte[]) this.payload;
                VocabularyPracticeActivity vocabularyPracticeActivity2 = (VocabularyPracticeActivity) deviceEventDispatcher4.owner;
                try {
                    vocabularyPracticeActivity2.releaseAudio();
                    vocabularyPracticeActivity2.audioFile = File.createTempFile("vocab_practice_", ".wav", vocabularyPracticeActivity2.getCacheDir());
                    try (FileOutputStream fosPractice = new FileOutputStream(vocabularyPracticeActivity2.audioFile)) {
                        fosPractice.write(audioData4);
                    }
                    vocabularyPracticeActivity2.mediaPlayer = new MediaPlayer();
                    vocabularyPracticeActivity2.mediaPlayer.setAudioStreamType(vocabularyPracticeActivity2.bluetoothManager != null ? BluetoothScoManager.getPreferredAudioMode() : 0);
                    vocabularyPracticeActivity2.mediaPlayer.setDataSource(vocabularyPracticeActivity2.audioFile.getAbsolutePath());
                    vocabularyPracticeActivity2.mediaPlayer.prepare();
                    MediaPlayer isCurrentPlayer6 = vocabularyPracticeActivity2.mediaPlayer;
                    vocabularyPracticeActivity2.mediaPlayer.setOnCompletionListener(new MediaCompletionListener(vocabularyPracticeActivity2, 3));
                    vocabularyPracticeActivity2.mediaPlayer.setOnErrorListener(new MediaErrorListener3(vocabularyPracticeActivity2, 3));
                    if (vocabularyPracticeActivity2.bluetoothManager != null) {
                        vocabularyPracticeActivity2.bluetoothManager.playTtsWithAudioRoute(new DispatchRunnable3(vocabularyPracticeActivity2, 18, isCurrentPlayer6));
                    } else {
                        vocabularyPracticeActivity2.mediaPlayer.start();
                    }
                } catch (Exception e7) {
                    vocabularyPracticeActivity2.releaseAudio();
                }
                break;
            case 21:
                // Handles a load error for pending-payment orders. If orders are already listed,
                // the message is only toasted and the list stays. With an empty list it becomes
                // the title shown by state 2.
                WaitPayOrderActivity waitPayOrderActivity = (WaitPayOrderActivity) this.target;
                if (!waitPayOrderActivity.orders.isEmpty()) {
                    Toast.makeText(waitPayOrderActivity, (String) this.payload, Toast.LENGTH_LONG).show();
                } else {
                    waitPayOrderActivity.titleTv.setText((String) this.payload);
                    waitPayOrderActivity.showState(2);
                }
                break;
            case 22:
                WaitPayOrderActivity waitPayOrderActivity2 = (WaitPayOrderActivity) this.target;
                // Cancelling needs the itsid from App. Without one the user is asked to log in and
                // no request is sent.
                String myServiceProtocolCode = App.getInstance().getItsid();
                if (myServiceProtocolCode != null && !myServiceProtocolCode.isEmpty()) {
                    Order order3 = (Order) this.payload;
                    String orderId4 = order3.getId();
                    String cancelUrl = "https://www.orders.example/jy/go/phone.aspx?mbid=11677&ituid=116&itsid=".concat(myServiceProtocolCode);
                    // A null id becomes an empty MCode. For example, id A1 gives {"MCode":"A1"}.
                    String cancelBody = "{\"MCode\":\"" + (orderId4 == null ? "" : orderId4) + "\"}";
                    // Every occurrence of the itsid in the URL is replaced with *** before it is
                    // passed here.
                    androidx.recyclerview.widget.TextHelpers.o("取消订单: ", cancelUrl.replace(myServiceProtocolCode, "***"), " ", cancelBody, "WaitPayOrder");
                    Toast.makeText(waitPayOrderActivity2, "正在取消订单...", Toast.LENGTH_SHORT).show();
                    okhttp3.Request cancelRequest = new okhttp3.Request.Builder().url(cancelUrl).post(okhttp3.RequestBody.create(cancelBody, okhttp3.MediaType.parse("application/json"))).build();
                    // The response is handled asynchronously by an ActionHandler of kind 2 that
                    // keeps the order.
                    waitPayOrderActivity2.httpClient.newCall(cancelRequest).enqueue(new ActionHandler(waitPayOrderActivity2, 2, order3));
                } else {
                    Toast.makeText(waitPayOrderActivity2, "请先登录", Toast.LENGTH_SHORT).show();
                }
                break;
            case 23:
                WaitPayOrderCallback waitPayOrderCallback = (WaitPayOrderCallback) this.target;
                // The payment request failed before any response arrived, and the IOException
                // message is shown.
                IOException payFailure = (IOException) this.payload;
                Toast.makeText(waitPayOrderCallback.activity, "支付请求失败: " + payFailure.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            // Orders loaded. loadedOnce is set, and the list is refilled in place, keeping the
            // same list object. An empty result posts UiTaskRunnable2 kind 9 to the UI thread,
            // while a non-empty one shows state 0.
            case 24:
                ((WaitPayOrderCallback) this.target).activity.loadedOnce = true;
                WaitPayOrderActivity waitPayOrderActivity3 = ((WaitPayOrderCallback) this.target).activity;
                waitPayOrderActivity3.orders.clear();
                waitPayOrderActivity3.orders.addAll((ArrayList) this.payload);
                waitPayOrderActivity3.adapter.notifyDataSetChanged();
                if (waitPayOrderActivity3.orders.isEmpty()) {
                    waitPayOrderActivity3.runOnUiThread(new UiTaskRunnable2(waitPayOrderActivity3, 9));
                } else {
                    waitPayOrderActivity3.showState(0);
                }
                break;
            case 25:
                // Works like kind 21 for orders awaiting review.
                WaitReviewActivity waitReviewActivity = (WaitReviewActivity) this.target;
                if (!waitReviewActivity.orders.isEmpty()) {
                    Toast.makeText(waitReviewActivity, (String) this.payload, Toast.LENGTH_LONG).show();
                } else {
                    waitReviewActivity.titleTv.setText((String) this.payload);
                    waitReviewActivity.showState(2);
                }
                break;
            case 26:
                // Works like kind 24 for orders awaiting review, posting UiTaskRunnable2 kind 10
                // when the list is empty.
                WaitReviewActivity waitReviewActivity2 = (WaitReviewActivity) ((DeviceEventDispatcher) this.target).owner;
                waitReviewActivity2.loadedOnce = true;
                waitReviewActivity2.orders.clear();
                waitReviewActivity2.orders.addAll((ArrayList) this.payload);
                waitReviewActivity2.adapter.notifyDataSetChanged();
                if (waitReviewActivity2.orders.isEmpty()) {
                    waitReviewActivity2.runOnUiThread(new UiTaskRunnable2(waitReviewActivity2, 10));
                } else {
                    waitReviewActivity2.showState(0);
                }
                break;
            case 27:
                // Works like kind 21 for orders awaiting shipment.
                WaitShipActivity waitShipActivity = (WaitShipActivity) this.target;
                if (!waitShipActivity.orders.isEmpty()) {
                    Toast.makeText(waitShipActivity, (String) this.payload, Toast.LENGTH_LONG).show();
                } else {
                    waitShipActivity.titleTv.setText((String) this.payload);
                    waitShipActivity.showState(2);
                }
                break;
            case 28:
                // Confirms receipt with a GET request that carries the order id and itsid as query
                // values. It needs a login, like kind 22, and the response goes to a
                // DispatchingCallback of kind 4 holding the order.
                WaitShipActivity waitShipActivity2 = (WaitShipActivity) this.target;
                String myServiceProtocolCode2 = App.getInstance().getItsid();
                if (myServiceProtocolCode2 != null && !myServiceProtocolCode2.isEmpty()) {
                    Order order4 = (Order) this.payload;
                    String orderId5 = order4.getId();
                    String receiveUrl = "https://www.orders.example/jy/go/phone.aspx?ituid=116&mbid=11614&keyvalue=" + orderId5 + "&itsid=" + myServiceProtocolCode2;
                    LogHelper.logJoined("确认收货URL: ", receiveUrl.replace(myServiceProtocolCode2, "***"), "WaitShipActivity");
                    Toast.makeText(waitShipActivity2, "正在确认收货...", Toast.LENGTH_SHORT).show();
                    okhttp3.Request receiveRequest = new okhttp3.Request.Builder().url(receiveUrl).get().build();
                    waitShipActivity2.httpClient.newCall(receiveRequest).enqueue(new DispatchingCallback(waitShipActivity2, 4, order4));
                } else {
                    Toast.makeText(waitShipActivity2, "请先登录", Toast.LENGTH_SHORT).show();
                }
                break;
            // The target is a one-element int array used as a mutable counter. Only the call that
            // brings it exactly to zero runs the task; later calls push it below zero and never
            // run it again. For example, starting at 3, the third run starts the OrderFilterTask.
            default:
                // Count down under the array's lock (the replies come on several OkHttp threads);
                // run the task once the counter reaches zero
                int[] iArr = (int[]) this.target;
                int left;
                synchronized (iArr) {
                    left = --iArr[0];
                }
                if (left == 0) {
                    ((OrderFilterTask) this.payload).run();
                }
                break;
        }
    }
}
