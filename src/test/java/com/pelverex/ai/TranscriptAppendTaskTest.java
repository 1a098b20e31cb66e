/*
 * Checks TranscriptAppendTask, whose run() appends a line to one of the two panes of a
 * DialogueTranslationActivity: index 0 targets sourceTextView and 1 targets targetTextView. panes
 * creates the activity without setting it up and assigns plain TextViews to both fields, so the
 * task writes to them without the activity's layout. lines builds the expected text "line from" to
 * "line to", joined by newlines.
 */
package com.pelverex.ai;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelverex.ai.jobs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The dialogue translation transcript panes: each new line is appended under the old ones, and a
 * pane never holds more than ten lines (from ten on, only the last nine are kept before the new
 * line goes in).
 */
@RunWith(AppRunner.class)
public class TranscriptAppendTaskTest {

    private static String lines(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("line ").append(i);
        }
        return sb.toString();
    }

    private static DialogueTranslationActivity panes() {
        DialogueTranslationActivity a = Robolectric.buildActivity(DialogueTranslationActivity.class).get();
        // The activity is never set up, so these fields hold only the TextViews assigned here.
        a.sourceTextView = new TextView(RuntimeEnvironment.getApplication());
        a.targetTextView = new TextView(RuntimeEnvironment.getApplication());
        return a;
    }

    @Test
    public void theFirstLineStandsAloneAndLaterOnesGoUnderIt() {
        DialogueTranslationActivity a = panes();
        // On an empty pane the line goes in alone, with no leading newline.
        new TranscriptAppendTask(a, "line 1", 0).run();
        assertEquals("line 1", a.sourceTextView.getText().toString());
        a.sourceTextView.setText(lines(1, 4));
        new TranscriptAppendTask(a, "line 5", 0).run();
        assertEquals(lines(1, 5), a.sourceTextView.getText().toString());
        // Appending to the source pane leaves the target pane untouched.
        assertEquals("", a.targetTextView.getText().toString());
    }

    @Test
    public void aFullPaneDropsItsOldestLinesToStayAtTen() {
        DialogueTranslationActivity a = panes();
        a.sourceTextView.setText(lines(1, 9));
        // Nine lines plus one makes ten, so nothing is dropped yet.
        new TranscriptAppendTask(a, "line 10", 0).run();
        assertEquals(lines(1, 10), a.sourceTextView.getText().toString());
        new TranscriptAppendTask(a, "line 11", 0).run();
        // At ten lines the pane keeps the last nine (2 to 10) and adds 11, giving 2 to 11.
        assertEquals(lines(2, 11), a.sourceTextView.getText().toString());

        a.targetTextView.setText(lines(1, 12));
        // Twelve lines are cut to the last nine (4 to 12) in one step before 13 is added, so a
        // pane already over ten drops back to ten at once.
        new TranscriptAppendTask(a, "line 13", 1).run();
        assertEquals(lines(4, 13), a.targetTextView.getText().toString());
        // Writing to the target pane left the source pane as it was.
        assertEquals(lines(2, 11), a.sourceTextView.getText().toString());
    }
}
