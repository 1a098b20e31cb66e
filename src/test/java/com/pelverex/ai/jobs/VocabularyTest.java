/*
 * Drives the vocabulary book and the word drill from the screen earphone's screen. The book test
 * adds words through the add dialog. It checks that a blank word is refused with a toast and the
 * count stays at zero, and that a real word raises the count and appears in the tree. The drill
 * test picks the first word book, answers the current card with its right meaning, rates it easy,
 * and reads the progress store to confirm the rating was recorded.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.R;
import com.pelverex.ai.ScreenEarphoneActivity;
import com.pelverex.ai.VocabularyActivity;
import com.pelverex.ai.VocabularyPracticeActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The vocabulary book and drill, both opened from the screen earphone's screen. */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class VocabularyTest extends JobTest {

    /**
     * Opens the add dialog, types the word and confirms, running pending work after each click so
     * the toast and list update before the caller checks them.
     */
    private static void add(VocabularyActivity book, String word) {
        book.findViewById(R.id.add).performClick();
        idle();
        // The latest dialog is the one the add click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText(word);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
    }

    @Test
    public void theBookAddsAWordAndListsItButRefusesAnEmptyOne() throws Exception {
        ScreenEarphoneActivity screen = ScreenEarphoneTest.openScreenEarphone(this);
        online();
        // The chat button on this screen leads to the vocabulary book, as the follow call
        // confirms.
        click(screen, R.id.btn_chat);
        VocabularyActivity book = follow(screen, VocabularyActivity.class);
        assertEquals("共 0 个生词", ((TextView) book.findViewById(R.id.word_num)).getText().toString());

        // A single space gets the empty-input toast, so whitespace-only input counts as empty.
        add(book, " ");
        assertEquals("请输入单词", ShadowToast.getTextOfLatestToast());
        add(book, "apple");
        assertEquals("已加入生词本", ShadowToast.getTextOfLatestToast());
        // The count reaches 1 only after "apple", which shows the blank entry was not stored.
        assertEquals("共 1 个生词", ((TextView) book.findViewById(R.id.word_num)).getText().toString());
        List<String> shown = shownTexts(book.findViewById(R.id.tree_view));
        assertTrue(shown.toString(), shown.contains("apple"));
    }

    @Test
    public void theDrillShowsACardAndTakesItsRating() throws Exception {
        ScreenEarphoneActivity screen = ScreenEarphoneTest.openScreenEarphone(this);
        click(screen, R.id.btn_meeting);
        VocabularyPracticeActivity drill = follow(screen, VocabularyPracticeActivity.class);
        // The drill first asks which word book to use. The first list item is chosen without a
        // view.
        AlertDialog books = (AlertDialog) ShadowDialog.getLatestDialog();
        books.getListView().performItemClick(null, 0, 0); // 四级核心
        idle();
        String word = drill.currentWord.getWord();
        // Clicks only the option whose text equals the card's meaning, which is the right answer.
        for (TextView option : drill.optionViews) {
            if (option.getText().toString().equals(drill.currentWord.getMeaning())) option.performClick();
        }
        assertEquals(View.VISIBLE, drill.answerLayout.getVisibility());
        click(drill, R.id.btn_easy);
        // Rating a right answer easy puts the word in box 1 and counts one right answer for the
        // day.
        assertEquals(1, drill.progressStore.getWordProgress(word).box);
        assertEquals(1, drill.progressStore.getDailyStats().right);
    }
}
