/*
 * Checks the static helpers of CombinedResultActivity that turn a server reply into a playback
 * time, a total duration and plain text. reply builds a ComponentHolder whose secondary field
 * carries a TranscriptResult; each TransferState segment keeps its text in path and its end time
 * in ms in elapsed, and these are the fields the helpers are expected to read.
 */
package com.pelverex.ai;

import static org.junit.Assert.assertEquals;

import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.service.TransferState;

import java.util.ArrayList;

import L4.ComponentHolder;
import transcript.TranscriptResult;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The recording result's times and texts taken from the transcript the server returned. */
@RunWith(AppRunner.class)
public class CombinedResultActivityTest {

    /** A reply whose transcript holds one segment per (text, end time in ms). */
    private static ComponentHolder reply(Object... textAndEnd) {
        TranscriptResult transcript = new TranscriptResult();
        transcript.sentences = new ArrayList<TransferState>();
        // Arguments come in (text, end) pairs, each becoming one segment in order; the end must be
        // a boxed Long, since it is cast, not converted.
        for (int i = 0; i < textAndEnd.length; i += 2) {
            TransferState segment = new TransferState();
            segment.name = "S1";
            segment.path = (String) textAndEnd[i];
            segment.elapsed = (Long) textAndEnd[i + 1];
            transcript.sentences.add(segment);
        }
        ComponentHolder holder = new ComponentHolder(0);
        holder.secondary = transcript;
        return holder;
    }

    @Test
    public void playbackTimesAreMinutesAndSecondsWithoutHours() {
        // 125,000 ms is 125 s, or 2 min 5 s, giving "02:05".
        assertEquals("02:05", CombinedResultActivity.formatMillis(125_000));
        // 3,725,000 ms is 62 min 5 s; the minutes are not carried into hours here, so the text is
        // "62:05".
        assertEquals("62:05", CombinedResultActivity.formatMillis(3_725_000));
        // 999 ms truncates to 0 s rather than rounding up.
        assertEquals("00:00", CombinedResultActivity.formatMillis(999));
    }

    @Test
    public void theDurationIsTheLatestSegmentEndWithHoursWhenThereAreAny() {
        // The largest end (3,725,000), not the last segment's 1,000, sets the duration: 3,725 s is
        // 1 h 2 min 5 s, so the hour part appears, while 65,000 ms alone has no hours and stays
        // "01:05".
        assertEquals("1:02:05", CombinedResultActivity.getDurationText(reply("a", 65_000L, "b", 3_725_000L, "c", 1_000L)));
        assertEquals("01:05", CombinedResultActivity.getDurationText(reply("a", 65_000L)));
    }

    @Test
    public void noTranscriptOrNoTimesGiveNoDuration() {
        // An end time of 0 counts as no time and gives an empty string, not "00:00".
        assertEquals("", CombinedResultActivity.getDurationText(reply("a", 0L)));
        assertEquals("", CombinedResultActivity.getDurationText(reply()));
        // A null reply, an empty sentence list and a null sentence list all give "".
        assertEquals("", CombinedResultActivity.getDurationText(null));
        ComponentHolder noSentences = reply();
        ((TranscriptResult) noSentences.secondary).sentences = null;
        assertEquals("", CombinedResultActivity.getDurationText(noSentences));
    }

    @Test
    public void thePlainTextKeepsOneLinePerSpokenSegment() {
        // Empty and null texts are skipped rather than kept as blank lines; the rest are joined
        // with newlines and no trailing newline.
        assertEquals("你好\n再见", CombinedResultActivity.buildPlainText(reply("你好", 1L, "", 2L, null, 3L, "再见", 4L)));
        assertEquals("", CombinedResultActivity.buildPlainText(null));
    }
}
