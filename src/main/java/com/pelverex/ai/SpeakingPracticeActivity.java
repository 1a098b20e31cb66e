/*
 * Runs an English speaking-practice chat in which the recognizer's text collects in speechBuffer,
 * and flushSpeechInput turns it into one user turn once the speaker has been quiet for IDLE_MS or
 * the turn has lasted MAX_UTTERANCE_MS. At that point it pauses recognition and asks the language
 * model on a background thread, sending only the last 12 history lines. messages drives the
 * bubbles drawn by renderMessages, while llmHistory holds the role-prefixed lines sent to the
 * model; onCreate seeds both with the greeting. listening, awaitingReply and recognizerPaused
 * decide when startListening may start the recognizer. While pendingNetworkResume is set,
 * onMicButtonClick only refreshes the reconnect prompt instead of listening.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AzureSpeechRecognizer;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

import compat.ColorResolver;

/**
 * 英语口语陪练：识别用户说的话，停顿后把攒下的文字作为一个回合发给对话模型，
 * 对话以聊天气泡展示。
 */
public class SpeakingPracticeActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    public LinearLayout conversationContainer;
    public ScrollView scrollView;
    public TextView statusText;
    public TextView subtitleText;
    /** "译文 开/关"开关按钮。 */
    public TextView translationToggle;
    /**
     * Loaded from the speaking_pref preference show_translation in onCreate; renderMessages reads
     * it for every bubble, so a change only shows after another render.
     */
    public boolean showTranslation = true;

    /** 当前高亮的消息下标，-1 表示没有。 */
    public int selectedIndex = -1;
    /** 高亮消息时：true 高亮译文部分，false 高亮原文部分。 */
    public boolean highlightWholeMessage = false;

    /**
     * Role-prefixed lines such as "user: ..." and "assistant: ..." in conversation order;
     * flushSpeechInput sends only the newest 12, while messages keeps the full displayed list.
     */
    public final ArrayList<String> llmHistory = new ArrayList<>();
    /**
     * Source list for renderMessages; each entry's position is the index given to MessageClickSpan
     * and compared with selectedIndex.
     */
    public final ArrayList<ChatMessage2> messages = new ArrayList<>();

    public boolean greetingSent = false;
    public AzureSpeechRecognizer recognizer;
    public BluetoothScoManager bluetoothRouter;
    public TtsDeviceSession synthesizer;
    /**
     * Set just before recognizer.start, and cleared before a turn is sent or when start throws;
     * startListening returns early while it is true.
     */
    public boolean listening;
    // 发送回合时停止了正在运行的识别
    public boolean recognizerPaused = false;
    /** 已发送用户回合、等待 AI 回复期间为 true。 */
    public boolean awaitingReply = false;

    // 识别到的文字累积在这里，静音足够久后合并成一个用户回合发给 LLM。
    public final StringBuilder speechBuffer = new StringBuilder();
    /** 本轮第一句进入 speechBuffer 的时间，0 表示尚未开始。 */
    public long firstSpeechTime = 0L;
    /**
     * Main-looper handler for the delayed tasks; onDestroy removes sendTask, retryTask and
     * idleCheckTask from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SpeakingPracticeTask sendTask = new SpeakingPracticeTask(this, 1);

    // 断网后等待用户联网再继续
    public boolean pendingNetworkResume = false;
    public NetworkStateCallback networkCallback;

    /**
     * Together with mediaPlayer, released and deleted by stopAndClearAudio, which speak calls
     * before every new synthesis.
     */
    public File audioFile;
    public MediaPlayer mediaPlayer;

    /**
     * Converts dp to pixels with the display density, rounded; for example 12 at density 2.75
     * gives 33 px.
     */
    public final int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    public final SpeakingPracticeTask idleCheckTask = new SpeakingPracticeTask(this, 3);

    // 静音超过这个毫秒数才把攒下的文字作为一个用户回合发送。
    private static final long IDLE_MS = 1500;
    // 距本轮第一句超过这个毫秒数就不再等静音，直接发送。
    private static final long MAX_UTTERANCE_MS = 10000;

    /**
     * 静音够久（或距第一句已够久）时把 speechBuffer 合并为一个用户回合发给 LLM，
     * 否则延后再检查。
     */
    public final void flushSpeechInput() {
        // 先清掉待执行的检查任务
        mainHandler.removeCallbacks(sendTask);
        mainHandler.removeCallbacks(retryTask);
        // Nothing is sent while a reply is pending or no text has been collected; removing the
        // callbacks first means a repeated call replaces the scheduled check rather than stacking
        // a second one.
        if (awaitingReply || speechBuffer.length() == 0) return;

        long now = SystemClock.elapsedRealtime();
        // The quiet gap is only meaningful if lastActivityMs is stamped on the same
        // SystemClock.elapsedRealtime clock used for now.
        long lastActivity = recognizer.lastActivityMs;
        long idle = now - lastActivity;
        // 静音未达阈值且距第一句未超上限：等静音满 IDLE_MS 再检查
        long firstSpeechMs = (firstSpeechTime == 0L) ? 0L : (now - firstSpeechTime);
        if (idle < IDLE_MS && firstSpeechMs < MAX_UTTERANCE_MS) {
            // Worked example: 600 ms quiet and the first sentence 3 s ago meets neither limit, so
            // sendTask is posted after 1500 − 600 = 900 ms. A firstSpeechTime of 0 counts as 0 ms,
            // leaving only the quiet rule.
            mainHandler.postDelayed(sendTask, IDLE_MS - idle);
            return;
        }

        String utterance = speechBuffer.toString().trim();
        // The buffer and turn clock are reset before the empty check, so whitespace-only text is
        // dropped and the next sentence starts a fresh turn timer.
        speechBuffer.setLength(0);
        firstSpeechTime = 0L;
        if (utterance.isEmpty()) return;

        // 发送前停止识别
        listening = false;
        // recognizerPaused records that this send, not the user, stopped a running recognizer;
        // startListening clears it when listening resumes, and a stop failure is ignored.
        if (recognizer.running.get()) {
            recognizerPaused = true;
            try { recognizer.stop(); } catch (Exception ignored) {}
        }
        Log.d("SpeakingPractice", "发送回合(安静" + idle + "ms): " + utterance);
        // The user bubble carries no translation and is drawn before the model is asked.
        messages.add(new ChatMessage2(utterance, null, false));
        renderMessages();
        llmHistory.add("user: " + utterance);
        // From here both further flushes and startListening are blocked until awaitingReply is
        // cleared again.
        awaitingReply = true;
        setStatus("AI 正在想…");

        // 在后台线程请求 LLM，只带最近 12 条历史
        final ArrayList<String> history = new ArrayList<>(llmHistory.size() > 12
                ? llmHistory.subList(llmHistory.size() - 12, llmHistory.size())
                : llmHistory);
        final SpeakingPracticeCallback callback = new SpeakingPracticeCallback(this, 1);
        Handler handler = new Handler(Looper.getMainLooper());
        // The thread, named conversation-llm, receives the history copy together with a
        // main-looper handler and SpeakingPracticeCallback mode 1.
        new Thread(new DispatchRunnable(26, history, handler, callback), "conversation-llm").start();
    }

    public final SpeakingPracticeTask retryTask = new SpeakingPracticeTask(this, 2);

    /** 停止播放并删除临时音频文件。 */
    public final void stopAndClearAudio() {
        // Stop and release are wrapped separately so a failing stop still lets release run, and
        // the field is nulled either way.
        if (mediaPlayer != null) {
            try { mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (audioFile != null) {
            //noinspection ResultOfMethodCallIgnored
            audioFile.delete();
            // The reference is dropped even when delete returns false.
            audioFile = null;
        }
    }

    /** 按 messages 重建全部聊天气泡，并滚动到底部。 */
    public final void renderMessages() {
        ViewGroup container = conversationContainer;
        if (container == null) return;
        // Every call rebuilds all bubbles from scratch, so selection, translation toggle and new
        // messages only appear through another renderMessages call.
        container.removeAllViews();
        for (int index = 0; index < messages.size(); index++) {
            ChatMessage2 message = messages.get(index);
            TextView bubble = new TextView(this);
            bubble.setTextSize(15.0f);
            bubble.setTextColor(ColorResolver.getColor(this, message.isAssistant ? R.color.person_item_text : R.color.album_filter_selected_text));
            int padding = dp(12);
            bubble.setPadding(padding, padding, padding, padding);
            bubble.setLineSpacing(dp(3), 1.0f);

            boolean isAssistant = message.isAssistant;
            String translation = message.translation;
            String text = message.text;
            // 译文非空、与原文不同，且用户消息本身不含汉字时才显示译文
            boolean withTranslation = false;
            if (showTranslation && translation != null) {
                String trimmedTranslation = translation.trim();
                if (!trimmedTranslation.isEmpty()) {
                    boolean hasHan = false;
                    if (!isAssistant && text != null) {
                        int pos = 0;
                        // Walks code points rather than chars, so Han characters stored as
                        // surrogate pairs are still found; assistant messages skip this scan
                        // entirely.
                        while (pos < text.length()) {
                            int codePoint = text.codePointAt(pos);
                            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                                hasHan = true;
                                break;
                            }
                            pos += Character.charCount(codePoint);
                        }
                    }
                    // Worked example: user text "你好" with translation "Hello" contains Han, so no
                    // translation line is added; assistant text "Hi" with translation " Hi " trims
                    // to the same string, so again none is added.
                    withTranslation = !hasHan && !trimmedTranslation.equals(text == null ? "" : text.trim());
                }
            }

            if (withTranslation) {
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                // start is the original text's length, so the size and colour spans cover only the
                // newline plus the translation.
                int start = builder.length();
                builder.append("\n").append(translation);
                builder.setSpan(new RelativeSizeSpan(0.85f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int translationColor = isAssistant ? ColorResolver.getColor(this, R.color.tab_active_text) : -855638017;
                builder.setSpan(new ForegroundColorSpan(translationColor), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bubble.setText(builder);
            } else {
                bubble.setText(text);
            }

            // 原文、译文分别可点击
            SpannableStringBuilder clickable = new SpannableStringBuilder(bubble.getText());
            // textEnd splits the bubble: taps on [0, textEnd) go to MessageClickSpan part 0 and
            // the rest to part 1, which relies on the displayed text beginning with text
            // unchanged.
            int textEnd = text.length();
            clickable.setSpan(new LanguageClickSpan(this, message, index, 0), 0, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (withTranslation) {
                clickable.setSpan(new LanguageClickSpan(this, message, index, 1), textEnd, clickable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (selectedIndex == index) {
                // When true the translation range [textEnd, end) is shaded; when false the
                // original [0, textEnd). With no translation shown, true gives an empty range and
                // the check below adds no span.
                int highlightStart = highlightWholeMessage ? textEnd : 0;
                int highlightEnd = highlightWholeMessage ? clickable.length() : textEnd;
                if (highlightEnd > highlightStart) {
                    clickable.setSpan(new BackgroundColorSpan(isAssistant ? 856651374 : 1442840575),
                            highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            bubble.setText(clickable);
            // LinkMovementMethod makes the click spans respond to taps, and highlight colour 0
            // removes the default tint on the pressed span.
            bubble.setMovementMethod(LinkMovementMethod.getInstance());
            bubble.setHighlightColor(0);

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(14));
            background.setColor(ColorResolver.getColor(this, isAssistant ? R.color.dialog_theme_bg : R.color.brand_accent));
            bubble.setBackground(background);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(8);
            // Assistant bubbles sit at the start with a 48 dp right margin, user bubbles at the
            // end with a 48 dp left margin.
            params.gravity = isAssistant ? Gravity.START : Gravity.END;
            params.leftMargin = isAssistant ? 0 : dp(48);
            params.rightMargin = isAssistant ? dp(48) : 0;
            container.addView(bubble, params);
        }
        // Posted rather than run directly, so it executes after the views just added have been
        // queued.
        scrollView.post(new SpeakingPracticeTask(this, 5));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaking_practice);

        conversationContainer = findViewById(R.id.conversationContainer);
        scrollView = findViewById(R.id.scrollView);
        statusText = findViewById(R.id.statusText);
        subtitleText = findViewById(R.id.subtitleText);
        translationToggle = findViewById(R.id.translationToggle);
        // 译文开关：默认开，读取上次保存的偏好
        showTranslation = getSharedPreferences("speaking_pref", MODE_PRIVATE)
                .getBoolean("show_translation", true);
        if (translationToggle != null) translationToggle.setText(showTranslation ? "译文 开" : "译文 关");
        translationToggle.setOnClickListener(new SpeakingPracticeClickListener(this, 0));

        findViewById(R.id.backButton).setOnClickListener(new SpeakingPracticeClickListener(this, 1));

        synthesizer = TtsDeviceSession.getInstance();

        bluetoothRouter = App.getInstance().getSystemBluetoothManager();

        recognizer = new AzureSpeechRecognizer(this);
        recognizer.language = "en-US";
        // The language and silence timeout are set before any start, and recognizer events go to
        // SpeakingPracticeCallback mode 0.
        recognizer.silenceTimeoutMs = 1200;
        recognizer.listener = new SpeakingPracticeCallback(this, 0);

        statusText.setOnClickListener(new SpeakingPracticeClickListener(this, 2));

        // 开场白：既进消息气泡，也进 llmHistory
        final String GREET = "Hi! I'm your speaking partner. What did you do today?";
        messages.add(new ChatMessage2(GREET, "嗨！我是你的口语伙伴。你今天做了什么？", true));
        renderMessages();
        llmHistory.add("assistant: " + GREET);
        // The greeting is spoken in English here; onCreate itself never calls startListening.
        greetingSent = true;
        speak(GREET, "en");

        // 监听网络变化；当前无网则提示联网
        if (networkCallback == null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkCallback = new NetworkStateCallback(this, 1);
                // If registration throws, the field is reset so onDestroy does not try to
                // unregister a callback that was never registered.
                try { cm.registerDefaultNetworkCallback(networkCallback); }
                catch (Exception ignored) { networkCallback = null; }
            }
        }
        // When offline at launch the flag is set, so later calls to onMicButtonClick refresh the
        // prompt instead of listening.
        if (!AppUtils.isNetworkAvailable(this)) {
            pendingNetworkResume = true;
            AppUtils.ensureNetworkConnected(this);
            setStatus("网络未连接，请联网后轻触继续");
        }
    }

    /** 等待联网时只更新提示（仍无网则再次引导联网），否则开始收听。 */
    public final void onMicButtonClick() {
        if (pendingNetworkResume) {
            setStatus(AppUtils.isNetworkAvailable(this) ? "网络已恢复，轻触这里继续对话" : "网络未连接，请联网后轻触继续");
            if (!AppUtils.isNetworkAvailable(this)) AppUtils.ensureNetworkConnected(this);
            // pendingNetworkResume is not cleared here, so while it stays set this method never
            // starts listening, even once the network is back.
            return;
        }
        startListening();
    }

    /** 更新状态文字。 */
    public final void setStatus(String text) {
        statusText.setText(text);
    }

    /**
     * Speaks text through the shared TtsDeviceSession; it first stops local playback and, when a
     * screen-earphone MAC is known (BLE first, classic as fallback), reports that device to the
     * Bluetooth router. Null or empty text, or no synthesizer, does nothing.
     */
    public final void speak(final String text, String lang) {
        if (text == null || text.isEmpty() || synthesizer == null) return;
        stopAndClearAudio();
        // 优先用屏幕耳机的 MAC，没有则用其经典蓝牙 MAC
        if (bluetoothRouter != null) {
            String mac = App.getInstance().getScreenEarphoneMac();
            if (mac == null || mac.isEmpty()) mac = App.getInstance().getScreenEarphoneClassicMac();
            if (mac != null && !mac.isEmpty()) bluetoothRouter.onAudioDeviceReady(mac);
        }
        synthesizer.speak(text, lang, new SpeakingPracticeCallback(this, 2));
    }

    /** 未在收听且不在等回复时开始识别；无网则提示联网。 */
    public final void startListening() {
        // Prevents a double start and prevents listening while a reply is awaited.
        if (listening || awaitingReply) return;
        if (!AppUtils.isNetworkAvailable(this)) {
            pendingNetworkResume = true;
            AppUtils.ensureNetworkConnected(this);
            setStatus("网络未连接，请联网后轻触继续");
            return;
        }
        listening = true;
        // A fresh start means no send-triggered pause is outstanding any more.
        recognizerPaused = false;
        setStatus("正在听…说完自动发送");
        try {
            recognizer.start();
        } catch (Exception e) {
            // On failure the flag is rolled back so a later call can retry, and the exception
            // message is shown in the status line.
            listening = false;
            setStatus("麦克风启动失败：" + e.getMessage());
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // All three delayed tasks are removed so none runs against a destroyed activity.
        mainHandler.removeCallbacks(sendTask);
        mainHandler.removeCallbacks(retryTask);
        mainHandler.removeCallbacks(idleCheckTask);
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            networkCallback = null;
        }
        if (recognizer != null) {
            // A destroy failure is ignored so the audio cleanup below still runs.
            try { recognizer.destroy(); } catch (Exception ignored) {}
        }
        stopAndClearAudio();
    }
}
