/*
 * Runs a multiple-choice vocabulary drill: one word is shown with up to four meanings, and a
 * self-rating moves the word between spaced-repetition boxes kept in VocabularyProgressStore.
 * loadBook fills allWords from either the CET4 asset or the user's saved words, buildDailyQueue
 * puts due reviews plus new words into reviewQueue, and showNextWord walks that queue through
 * queueIndex. recordAnswer saves the new box and due time, advances queueIndex and draws the next
 * card, until showResult replaces the practice view with a summary. allWords is both the source of
 * new words and the pool of wrong answers, so it must be filled before any card is shown. Playback
 * objects are released whenever the page pauses.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.model.VocabWord;
import com.pelverex.ai.model.VocabularyItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.VocabularyProgressStore;
import com.pelverex.ai.service.VocabularyStore;
import com.pelverex.ai.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import logging.AppLogger;
import model.WordProgress;
import data.DailyStats;
import compat.ColorResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单词速记。
 *
 *  做题内容：每题给 1 个英文单词 + 最多 4 个中文释义选项；
 *  词库：四级核心 / 我的生词本；
 *  队列：今日到期的复习词 + 按每日目标补充的新词。
 */
public class VocabularyPracticeActivity extends BaseActivity {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Holds per-word progress and daily stats; the daily goal is read straight from its
     * progressPrefs under "daily_goal", defaulting to 20, everywhere it is shown or used.
     */
    public VocabularyProgressStore progressStore;

    public LinearLayout practiceLayout;
    public LinearLayout resultLayout;
    public TextView progressText;
    public TextView goalText;
    public TextView wordText;
    public TextView pronunciationText;
    // 按固定序号 0..3 存放选项按钮。
    public final TextView[] optionViews = new TextView[4];
    public LinearLayout answerLayout;
    public TextView nextButton;
    public TextView resultTitleText;
    public TextView resultMessageText;


    /**
     * The card on screen; recordAnswer does nothing while it is null, for example before a book is
     * loaded.
     */
    public VocabWord currentWord;
    /**
     * Reset to false each time a card is drawn.
     */
    public boolean answered;

    /** 当前词表的全部单词，也用于抽取干扰项。 */
    public final ArrayList<VocabWord> allWords = new ArrayList<>();
    /** 本次练习队列（今日到期复习 + 新词）。 */
    public final ArrayList<VocabWord> reviewQueue = new ArrayList<>();
    /**
     * Position of the current card in reviewQueue; reaching the queue size ends the session.
     */
    public int queueIndex = 0;
    /**
     * True when the word had no saved progress at the moment its card was drawn; passed on to
     * recordReview with each rating.
     */
    public boolean currentIsNew;

    /**
     * Shared by distractor picking and option shuffling.
     */
    public final Random random = new Random();

    public TtsDeviceSession audioHelper;

    public BluetoothScoManager bluetoothManager;
    public MediaPlayer mediaPlayer;
    /**
     * Temporary audio file that releaseAudio deletes.
     */
    public File audioFile;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary_practice);
        AppUtils.applyWindowInsets(this);

        progressStore = new VocabularyProgressStore(this);
        audioHelper = TtsDeviceSession.getInstance();
        bluetoothManager = App.getInstance().getSystemBluetoothManager();

        findViewById(R.id.back).setOnClickListener(new VocabularyPracticeClickListener(this, 0));
        goalText = findViewById(R.id.practice_goal);
        progressText = findViewById(R.id.practice_progress);
        practiceLayout = findViewById(R.id.practice_content);
        resultLayout = findViewById(R.id.practice_result);
        resultTitleText = findViewById(R.id.result_title);
        resultMessageText = findViewById(R.id.result_message);
        wordText = findViewById(R.id.word_text);
        pronunciationText = findViewById(R.id.word_pronunciation);
        optionViews[0] = findViewById(R.id.option_0);
        optionViews[1] = findViewById(R.id.option_1);
        optionViews[2] = findViewById(R.id.option_2);
        optionViews[3] = findViewById(R.id.option_3);
        answerLayout = findViewById(R.id.word_answer_layout);
        nextButton = findViewById(R.id.btn_next);

        findViewById(R.id.btn_card_play).setOnClickListener(new VocabularyPracticeClickListener(this, 1));
        goalText.setOnClickListener(new VocabularyPracticeClickListener(this, 2));
        // Each option passes its fixed index 0..3, which matches the position of the text
        // showNextWord put in that view from the shuffled option list.
        for (int i = 0; i < optionViews.length; i++) {
            optionViews[i].setOnClickListener(new ItemClickListener(i, 1, this));
        }
        findViewById(R.id.btn_again).setOnClickListener(new VocabularyPracticeClickListener(this, 3));

        findViewById(R.id.btn_good).setOnClickListener(new VocabularyPracticeClickListener(this, 4));
        findViewById(R.id.btn_easy).setOnClickListener(new VocabularyPracticeClickListener(this, 5));

        nextButton.setOnClickListener(new VocabularyPracticeClickListener(this, 6));

        // 带 book 参数则直接加载该词表，否则弹出词书选择。
        String book = getIntent() == null ? null : getIntent().getStringExtra("book");
        // Only "mine" selects the saved-word list in loadBook; any other non-null value loads the
        // CET4 list.
        if (book != null) {
            loadBook(book);
        } else {
            // The dialog cannot be dismissed by back press or an outside touch, so a book choice
            // is required before anything is shown.
            new AlertDialog.Builder(this)
                    .setTitle("选择词书")
                    .setCancelable(false)
                    .setItems(new String[]{"四级核心", "我的生词本"},
                            new DialogClickListener2(this, 1))
                    .show();
        }
    }

    /** 加载所选词表（四级核心 / 我的生词本）并构造今日队列。 */
    public final void loadBook(String book) {
        final boolean mine = "mine".equals(book);
        ArrayList<VocabWord> words = mine ? loadCustom() : loadCet4();
        // Cleared first so loading a book never mixes in words from an earlier list.
        allWords.clear();
        allWords.addAll(words);
        // 显示每日目标。
        goalText.setText("目标 " + progressStore.progressPrefs.getInt("daily_goal", 20));
        // An empty list shows a result page instead of building a queue; the message differs
        // between the saved-word list (no translations yet) and CET4 (load failure).
        if (allWords.isEmpty()) {
            showResult("还没有可练习的词",
                    mine ? "生词本里还没有带译文的单词\n先去翻译记录里收藏几个词吧"
                            : "词库加载失败，请重试");
        } else {
            buildDailyQueue();
        }
    }


    /** 由生词本构造"词 → 中文释义"词表，跳过没有译文的词。 */
    private ArrayList<VocabWord> loadCustom() {
        // Saved words get an empty phonetic, so showNextWord hides the pronunciation line for
        // them.
        ArrayList<VocabWord> list = new ArrayList<>();
        VocabularyStore store = new VocabularyStore(this);
        for (VocabularyItem it : store.loadItems()) {
            if (it == null || it.getWord() == null) continue;
            // Null or blank translations are skipped, since a word without a meaning could not
            // supply the correct option.
            String def = it.getTranslation() == null ? "" : it.getTranslation().trim();
            if (def.isEmpty()) continue;
            list.add(new VocabWord(it.getWord(), "", def));
        }
        return list;
    }

    /** 读取四级词表（assets/vocab/cet4.json），结果缓存在 HexUtil 中。 */
    private ArrayList<VocabWord> loadCet4() {
        // Locking on HexUtil.class lets only one caller parse the asset; later calls reuse the
        // static list.
        synchronized (HexUtil.class) {
            ArrayList<VocabWord> list = HexUtil.cet4Words;
            if (list == null) {
                list = new ArrayList<>();
                // The whole asset is read into one string and parsed as a JSON array; entries
                // whose "w" or "m" is missing or empty are dropped, while "p" may be empty.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("vocab/cet4.json"), "UTF-8"))) {
                    StringBuilder json = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                    JSONArray array = new JSONArray(json.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String word = item.optString("w", "");
                        String meaning = item.optString("m", "");
                        if (!word.isEmpty() && !meaning.isEmpty()) {
                            list.add(new VocabWord(word, item.optString("p", ""), meaning));
                        }
                    }
                } catch (Exception e) {
                    // On any read or parse error the list stays empty, or keeps the entries added
                    // before the failure, and is still cached below, so the load is not retried
                    // while the process lives.
                    Log.e("VocabBookStore", "读取四级词表失败: " + e.getMessage(), e);
                }
                HexUtil.cet4Words = list;
            }
            return list;
        }
    }

    /**
     * 构造今日练习队列：先放今天到期的复习词，再按每日目标剩余名额补充没学过的新词，
     * 队列最多 40 张；为空则直接显示完成。
     */
    private void buildDailyQueue() {
        reviewQueue.clear();
        long now = System.currentTimeMillis();

        // 1) 今日到期的复习词。
        ArrayList<String> dueKeys = progressStore.getDueWords(now);
        HashMap<String, VocabWord> index = new HashMap<>();
        for (VocabWord w : allWords) index.put(w.getWord(), w);
        for (String key : dueKeys) {
            VocabWord w = index.get(key);
            if (w != null && !containsWord(reviewQueue, w)) reviewQueue.add(w);
        }

        // 2) 今日目标剩余的名额用没学过的新词补上。
        int goal = progressStore.progressPrefs.getInt("daily_goal", 20);
        int learnedToday = progressStore.getDailyStats().newCount;
        int quotaNew = Math.max(0, goal - learnedToday);
        HashSet<String> seen = getSeenWords();
        for (VocabWord w : allWords) {
            if (quotaNew <= 0) break;
            // The 40-card limit is checked only while adding new words, and due reviews already in
            // the queue count toward it.
            if (reviewQueue.size() >= 40) break;
            if (!seen.contains(w.getWord()) && !containsWord(reviewQueue, w)) {
                reviewQueue.add(w);
                quotaNew--;
            }
        }

        // getDueWords is called a second time just for this log, so its count can exceed the
        // queued reviews when some due keys are not in this book.
        Log.d("VocabPractice", "本次队列: " + reviewQueue.size() + " 张（复习 " + progressStore.getDueWords(now).size() + "）");

        // For example nothing is due and today's new-word goal is already met.
        if (reviewQueue.isEmpty()) {
            showResult("今日任务已完成", buildSummary());
            return;
        }
        queueIndex = 0;
        showNextWord();
    }

    /** VocabWord 按词比较。 */
    public static boolean containsWord(ArrayList<VocabWord> list, VocabWord w) {
        // Compares by word text, not identity, so two VocabWord objects with the same spelling
        // count as one; each call scans the whole list.
        for (VocabWord x : list) {
            if (x.getWord().equals(w.getWord())) return true;
        }
        return false;
    }

    /**
     * 已有学习进度的词（进度 JSON 的键）。
     */
    private HashSet<String> getSeenWords() {
        HashSet<String> seen = new HashSet<>();
        try {
            // A missing pref parses as "{}"; malformed JSON is swallowed and yields an empty set,
            // making every word look unseen.
            JSONObject root = new JSONObject(progressStore.progressPrefs.getString("progress_v1", "{}"));
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) seen.add(keys.next());
        } catch (Exception ignored) {
        }
        return seen;
    }

    public final void showNextWord() {
        // Reached both after the last card is rated and when the queue is empty.
        if (queueIndex >= reviewQueue.size()) {
            showResult("今日任务已完成", buildSummary());
            return;
        }
        currentWord = reviewQueue.get(queueIndex);
        // 从未学过即为新词。
        currentIsNew = progressStore.getWordProgress(currentWord.getWord()) == null;

        answered = false;
        wordText.setText(currentWord.getWord());
        pronunciationText.setText(currentWord.getPhonetic());
        pronunciationText.setVisibility(currentWord.getPhonetic() == null || currentWord.getPhonetic().isEmpty()
                ? View.GONE : View.VISIBLE);
        // Can return fewer than four options, in which case the extra option views are hidden
        // below.
        ArrayList<String> opts = buildOptionPoolFrom(allWords, currentWord, random);

        for (int i = 0; i < optionViews.length; i++) {
            TextView option = optionViews[i];
            if (i < opts.size()) {
                option.setVisibility(View.VISIBLE);
                option.setText(opts.get(i));
                // Background, text color and enabled state are reset for every visible option so
                // nothing carries over from the previous card.
                option.setBackgroundResource(R.drawable.bg_vocab_option);
                option.setTextColor(ColorResolver.getColor(this, R.color.text_primary));
                option.setEnabled(true);
            } else {
                option.setVisibility(View.GONE);
            }
        }
        // The answer panel and next button start hidden for each new card.
        answerLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        practiceLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);

        DailyStats stats = progressStore.getDailyStats();

        // Example: the third card of 12, with 4 new words against a goal of 20 and 6 reviews,
        // reads "第 3/12 张 · 今日新词 4/20 · 复习 6".
        progressText.setText("第 " + (queueIndex + 1) + "/" + reviewQueue.size() + " 张 · 今日新词 "
                + stats.newCount + "/" + progressStore.progressPrefs.getInt("daily_goal", 20)
                + " · 复习 " + stats.reviewCount);
    }

    /** 正确释义加最多 3 个随机干扰释义（词与释义都不重复），打乱顺序；最多尝试 300 次抽取。 */
    private static ArrayList<String> buildOptionPoolFrom(ArrayList<VocabWord> pool, VocabWord word, Random random) {
        ArrayList<String> options = new ArrayList<>();
        // The correct meaning goes in first and is mixed with the others by the shuffle at the
        // end.
        options.add(word.getMeaning());
        HashSet<String> usedMeanings = new HashSet<>();
        usedMeanings.add(word.getMeaning());
        HashSet<String> usedWords = new HashSet<>();
        usedWords.add(word.getWord());
        // Stops at four options, after 300 draws or on an empty pool; the draw limit keeps the
        // loop finite when the book has fewer than three other distinct meanings, e.g. a two-word
        // book yields only two options.
        for (int attempts = 0; options.size() < 4 && attempts < 300 && !pool.isEmpty(); attempts++) {
            VocabWord candidate = pool.get(random.nextInt(pool.size()));
            // Draws of the target word or an already chosen word are skipped, and a meaning
            // already in use is rejected so no two options read the same.
            if (candidate == null || usedWords.contains(candidate.getWord())) continue;
            String meaning = candidate.getMeaning();
            if (meaning != null && !meaning.isEmpty() && !usedMeanings.contains(meaning)) {
                usedMeanings.add(meaning);
                usedWords.add(candidate.getWord());
                options.add(meaning);
            }
        }
        Collections.shuffle(options, random);
        return options;
    }

    /**
     * 自评：level > 0 升一格（不超过最高格），level < 0 退回 0 格，否则不变；
     * 按新格子推后到期时间，记入当日统计后进入下一张。
     */
    public final void recordAnswer(int box) {
        if (currentWord == null) return;
        WordProgress prev = progressStore.getWordProgress(currentWord.getWord());
        int prevBox = prev == null ? 0 : prev.box;
        // Example with prevBox 2: a positive value gives 3 (capped at BOX_COUNT), a negative one
        // gives 0, and zero keeps 2; a word with no progress starts from box 0.
        int nextBox = box > 0 ? Math.min(prevBox + 1, VocabularyProgressStore.lastIntervalIndex) : (box < 0 ? 0 : prevBox);
        long now = System.currentTimeMillis();
        // The index stays within 0..BOX_COUNT, so BOX_INTERVALS needs at least BOX_COUNT + 1
        // entries.
        int bi = Math.max(0, Math.min(nextBox, VocabularyProgressStore.lastIntervalIndex));
        long nextDue = now + VocabularyProgressStore.reviewIntervalsMs[bi];
        progressStore.saveWordProgress(nextDue, true, nextBox, currentWord.getWord());
        progressStore.recordDailyAnswer(true, currentIsNew);
        AppLogger.appendAndLog(nextBox, "VocabPractice", new StringBuilder("自评: ").append(currentWord.getWord()).append(" level=").append(box).append(" box="));
        // The index moves on before the next card is drawn, so a rated word does not come back in
        // this session.
        queueIndex++;
        showNextWord();
    }

    /** 今日完成的总结文案。 */
    public final String buildSummary() {
        DailyStats s = progressStore.getDailyStats();

        int total = s.right + s.wrong;

        // Example: 7 correct and 3 wrong round 70.0 to 70%; 2 of 3 gives 66.67, shown as 67%; with
        // no answers the result is 0 without dividing.
        int correctPct = total == 0 ? 0 : Math.round(s.right * 100.0F / total);
        return "今日已学 " + s.newCount + " 个新词 · 复习 "
                + s.reviewCount + " 次\n正确率 " + correctPct + "%（"
                + s.right + "/" + total + "）";
    }

    public final void showResult(String title, String message) {
        // Used for an empty book, an empty queue and the end of the queue; the progress line is
        // cleared with it.
        practiceLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultTitleText.setText(title);
        resultMessageText.setText(message);
        progressText.setText("");
    }

    /** 释放本页的播放器并删除临时音频文件。 */
    public final void releaseAudio() {
        // stop and release are tried separately so a failing stop still lets release run; nulling
        // the field makes repeated calls do nothing.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
        // The reference is dropped whether or not the delete succeeds.
        if (audioFile != null) {
            audioFile.delete();
            audioFile = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Releasing here stops playback and removes the temp file whenever the page leaves the
        // foreground.
        releaseAudio();
    }
}
