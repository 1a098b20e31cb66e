/*
 * Checks VocabularyPracticeActivity's daily drill on the user's own word book. openMine saves word
 * and meaning pairs through VocabularyStore, opens the drill with book "mine" and lets queued work
 * finish; several tests first write progress into VocabularyProgressStore so a word starts in a
 * chosen box with a chosen due time. due reads a word's "next" time from the JSON the store keeps
 * under "progress_v1", option finds a visible option by whether its text is the card's meaning,
 * and pickRightAndRate answers the card on screen correctly and then rates it.
 */
package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelverex.ai.jobs.JobTest;
import com.pelverex.ai.jobs.TranslationTest;
import com.pelverex.ai.model.VocabularyItem;
import com.pelverex.ai.service.VocabularyProgressStore;
import com.pelverex.ai.service.VocabularyStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The vocabulary drill's spaced repetition: which words make up today's queue, how a pick and a
 * self-rating move a word between the boxes of VocabularyProgressStore.reviewIntervalsMs
 * (10 min, 1 d, 3 d, 7 d, 15 d, 30 d), and the day's summary. The screen's speech output needs
 * Azure's SDK, whose native library the JVM lacks (shadowed as in TranslationTest).
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class VocabularyPracticeActivityTest extends JobTest {

    private static final long MINUTE = 60_000L;
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    /** Opens the drill on the user's saved words, given as word, meaning pairs. */
    private VocabularyPracticeActivity openMine(String... wordAndMeaning) {
        // App start-up work must be done before the stores are used.
        waitForAppInit();
        // An activity that is only created, not set up, is enough to construct the store.
        VocabularyStore store = new VocabularyStore(Robolectric.buildActivity(VocabularyPracticeActivity.class).get());
        List<VocabularyItem> items = new ArrayList<>();
        for (int i = 0; i < wordAndMeaning.length; i += 2) {
            VocabularyItem item = new VocabularyItem(i, wordAndMeaning[i], wordAndMeaning[i], "en", "zh", i);
            // The meaning goes in as the item's translation, and the drill leaves out any item
            // whose translation is blank.
            item.setTranslation(wordAndMeaning[i + 1]);
            items.add(item);
        }
        // The words are saved before the drill is built, so they are in the store when it opens.
        store.saveItems(items);
        VocabularyPracticeActivity activity = Robolectric.buildActivity(VocabularyPracticeActivity.class,
                new Intent(app(), VocabularyPracticeActivity.class).putExtra("book", "mine")).setup().get();
        // Lets work posted during start-up finish before the test reads the queue or the card.
        idle();
        return activity;
    }


    private static VocabularyProgressStore progress(VocabularyPracticeActivity a) {
        return a.progressStore;
    }

    private static long due(VocabularyPracticeActivity a, String word) throws Exception {
        // All progress is one JSON string in the prefs; a word with no entry makes getJSONObject
        // throw and fails the test.
        return new JSONObject(a.progressStore.progressPrefs.getString("progress_v1", "{}"))
                .getJSONObject(word).getLong("next");
    }

    private static TextView option(VocabularyPracticeActivity a, boolean correct) {
        for (TextView v : a.optionViews) {
            // Only visible options count; with correct false the first visible wrong meaning is
            // returned.
            if (v.getVisibility() == View.VISIBLE
                    && v.getText().toString().equals(a.currentWord.getMeaning()) == correct) {
                return v;
            }
        }
        throw new AssertionError("no such option");
    }

    /** Picks the right meaning of the card on screen, then rates it with the given button. */
    private void pickRightAndRate(VocabularyPracticeActivity a, int button) {
        option(a, true).performClick();
        // The rating buttons sit in the answer layout, which appears only after a right pick.
        assertEquals(View.VISIBLE, a.answerLayout.getVisibility());
        click(a, button);
    }

    @Test
    public void savedWordsWithoutTranslationAreLeftOutAndAnEmptyBookSaysSo() {
        // "pear" has only spaces as its meaning, so it counts as untranslated and is left out.
        VocabularyPracticeActivity a = openMine("apple", "苹果", "pear", "  ");
        assertEquals(1, a.allWords.size());
        assertEquals("apple", a.allWords.get(0).getWord());

        // With no usable word the result layout is shown with the empty-book title in place of a
        // card.
        VocabularyPracticeActivity empty = openMine("pear", "");
        assertEquals(View.VISIBLE, empty.resultLayout.getVisibility());
        assertEquals("还没有可练习的词", empty.resultTitleText.getText().toString());
    }

    @Test
    public void todaysQueueIsDueReviewsFirstThenNewWordsUpToWhatIsLeftOfTheGoal() {
        VocabularyPracticeActivity setup = Robolectric.buildActivity(VocabularyPracticeActivity.class).get();
        VocabularyProgressStore store = new VocabularyProgressStore(setup);
        long now = System.currentTimeMillis();
        // The arguments are the due time, a flag, the box and the word: cat is due a minute ago,
        // dog in a day.
        store.saveWordProgress(now - MINUTE, true, 1, "cat");   // due
        store.saveWordProgress(now + DAY, true, 2, "dog");      // learnt, not due yet
        // commit() writes the goal of two new words at once, before the drill reads it.
        store.progressPrefs.edit().putInt("daily_goal", 2).commit();

        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂", "cat", "猫", "dog", "狗", "eel", "鳗鱼");
        List<String> queue = new ArrayList<>();
        for (int i = 0; i < a.reviewQueue.size(); i++) queue.add(a.reviewQueue.get(i).getWord());
        // 1 due review (cat) plus the goal of 2 new words from ant, bee and eel gives 3; dog is
        // learnt but not due.
        assertEquals(3, queue.size());
        assertEquals("cat", queue.get(0));
        assertTrue(queue.toString(), !queue.contains("dog"));
        assertEquals("cat", a.currentWord.getWord());
        // The progress label counts the card's place in today's queue of 3.
        assertTrue(a.progressText.getText().toString().startsWith("第 1/3 张"));
    }

    @Test
    public void theCardOffersTheRightMeaningAmongDistinctOnes() {
        // eel shares ant's meaning, so duplicate meanings must be merged; four visible options
        // still show four different meanings.
        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂", "cat", "猫", "dog", "狗", "eel", "蚂蚁");
        java.util.HashSet<String> shown = new java.util.HashSet<>();
        int visible = 0;
        for (TextView v : a.optionViews) {
            if (v.getVisibility() == View.VISIBLE) {
                visible++;
                shown.add(v.getText().toString());
            }
        }
        assertEquals(4, visible);
        assertEquals("options repeat a meaning", 4, shown.size());
        assertTrue(shown.contains(a.currentWord.getMeaning()));
    }

    @Test
    public void aWrongPickSendsTheWordBackToTheFirstBoxAndCountsAsWrong() throws Exception {
        VocabularyPracticeActivity setup = Robolectric.buildActivity(VocabularyPracticeActivity.class).get();
        // ant starts in box 3 and is already due, so it is the first card.
        new VocabularyProgressStore(setup).saveWordProgress(System.currentTimeMillis() - MINUTE, true, 3, "ant");
        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂");
        assertEquals("ant", a.currentWord.getWord());

        long before = System.currentTimeMillis();
        option(a, false).performClick();
        // The card is answered after the first tap, so this right pick adds no right answer.
        option(a, true).performClick(); // a second tap on the same card changes nothing

        assertEquals(0, progress(a).getWordProgress("ant").box);
        long due = due(a, "ant");
        // The clock moves during the test, so the due time is checked between before + 10 min and
        // now + 10 min.
        assertTrue(due >= before + 10 * MINUTE && due <= System.currentTimeMillis() + 10 * MINUTE);
        assertEquals(1, progress(a).getDailyStats().wrong);
        assertEquals(0, progress(a).getDailyStats().right);
        assertEquals(1, progress(a).getDailyStats().reviewCount);
        // After a wrong pick only the next button is offered; the rating buttons stay hidden.
        assertEquals(View.VISIBLE, a.nextButton.getVisibility());
        assertEquals(View.GONE, a.answerLayout.getVisibility());
    }

    /** "Again" is for a word the user barely knew: it starts over from the shortest interval. */
    @Test
    public void againSendsTheWordBackToTheFirstBox() throws Exception {
        VocabularyPracticeActivity setup = Robolectric.buildActivity(VocabularyPracticeActivity.class).get();
        new VocabularyProgressStore(setup).saveWordProgress(System.currentTimeMillis() - MINUTE, true, 2, "ant");
        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂");
        long before = System.currentTimeMillis();
        // Starting from box 2 (3 d), Again drops the word to box 0 and its 10-minute interval.
        pickRightAndRate(a, R.id.btn_again);

        assertEquals(0, progress(a).getWordProgress("ant").box);
        assertTrue(due(a, "ant") <= System.currentTimeMillis() + 10 * MINUTE);
        assertTrue(due(a, "ant") >= before + 10 * MINUTE);
    }

    /** "Easy" moves the word one box up, to the next longer interval, and stops at the last box. */
    @Test
    public void easyMovesTheWordOneBoxUpAndStopsAtTheLast() throws Exception {
        VocabularyPracticeActivity setup = Robolectric.buildActivity(VocabularyPracticeActivity.class).get();
        VocabularyProgressStore store = new VocabularyProgressStore(setup);
        long now = System.currentTimeMillis();
        store.saveWordProgress(now - MINUTE, true, 2, "ant");
        // bee starts in box 5, the last of the six intervals (30 d).
        store.saveWordProgress(now - MINUTE, true, 5, "bee");
        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂");

        long before = System.currentTimeMillis();
        assertEquals("ant", a.currentWord.getWord());
        pickRightAndRate(a, R.id.btn_easy);
        // Box 2 moves to 3, whose interval is 7 d.
        assertEquals(3, progress(a).getWordProgress("ant").box);
        assertTrue(due(a, "ant") >= before + 7 * DAY && due(a, "ant") <= System.currentTimeMillis() + 7 * DAY);

        // After a rating the next card comes up without pressing next.
        assertEquals("bee", a.currentWord.getWord());
        pickRightAndRate(a, R.id.btn_easy);
        // Box 5 cannot rise further, so the word stays there and is due at least 30 d later.
        assertEquals(5, progress(a).getWordProgress("bee").box);
        assertTrue(due(a, "bee") >= before + 30 * DAY);
    }

    @Test
    public void goodKeepsTheBoxAndItsInterval() throws Exception {
        VocabularyPracticeActivity setup = Robolectric.buildActivity(VocabularyPracticeActivity.class).get();
        new VocabularyProgressStore(setup).saveWordProgress(System.currentTimeMillis() - MINUTE, true, 2, "ant");
        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂");
        long before = System.currentTimeMillis();
        pickRightAndRate(a, R.id.btn_good);
        // Good keeps box 2 and sets its 3 d interval again.
        assertEquals(2, progress(a).getWordProgress("ant").box);
        assertTrue(due(a, "ant") >= before + 3 * DAY && due(a, "ant") <= System.currentTimeMillis() + 3 * DAY);
    }

    @Test
    public void theLastCardEndsInTheDaysSummaryWithTheRoundedShareRight() {
        // Three new words: a right pick rated Good, a wrong pick followed by next, then another
        // right pick rated Good.
        VocabularyPracticeActivity a = openMine("ant", "蚂蚁", "bee", "蜜蜂", "cat", "猫");
        pickRightAndRate(a, R.id.btn_good);
        option(a, false).performClick();
        click(a, R.id.btn_next);
        pickRightAndRate(a, R.id.btn_good);

        assertEquals(View.VISIBLE, a.resultLayout.getVisibility());
        assertEquals("今日任务已完成", a.resultTitleText.getText().toString());
        // 2 right out of 3 is 66.7%, rounded to 67%; all three words were new, so the review count
        // is 0.
        assertEquals("今日已学 3 个新词 · 复习 0 次\n正确率 67%（2/3）", a.resultMessageText.getText().toString());
    }
}
