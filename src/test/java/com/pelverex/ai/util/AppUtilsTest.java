/*
 * Calls AppUtils' static text helpers with fixed inputs and compares the exact strings, dates and
 * numbers they return. Only the relative-time case depends on the clock. It builds its inputs from
 * System.currentTimeMillis through isoUtc, so each input falls well inside one bucket. The ISO
 * form isoUtc produces is the Z form that parseIsoDate accepts.
 */
package com.pelverex.ai.util;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The text rules of AppUtils that the screens show or act on. */
@RunWith(AppRunner.class)
public class AppUtilsTest {

    /**
     * Formats millis in UTC with a literal Z suffix.
     */
    private static String isoUtc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @Test
    public void subtitleLinesCarryMinutesSecondsAndTheSpeakerNumber() {
        // 125300 ms is 125 s, shown as 02:05 with the 300 ms dropped. 3725000 ms is 62 min 5 s,
        // and the minutes are not wrapped into hours. Speaker "0" and speaker "A" add no label, a
        // negative time clamps to 00:00, and empty text gives an empty line.
        assertEquals("[02:05] 说话人3: 你好", AppUtils.formatSubtitleLine(125300, "3", "你好"));
        assertEquals("[62:05] 你好", AppUtils.formatSubtitleLine(3725000, "0", "你好"));
        assertEquals("[00:00] 你好", AppUtils.formatSubtitleLine(-5, "A", "你好"));
        assertEquals("", AppUtils.formatSubtitleLine(1000, "3", ""));
    }

    @Test
    public void recognizerSpeakerIdsCountFromOne() {
        // Recognizer ids count from zero and may be upper case or contain a space, so "SPK 2"
        // becomes 3. Any other name just gets the prefix, and a name that already has it is not
        // prefixed twice.
        assertEquals("说话人1", AppUtils.formatSpeakerName("spk0"));
        assertEquals("说话人3", AppUtils.formatSpeakerName("SPK 2"));
        assertEquals("说话人张三", AppUtils.formatSpeakerName("张三"));
        assertEquals("说话人张三", AppUtils.formatSpeakerName("说话人张三"));
    }

    @Test
    public void theRecordingPollCountGrowsWithTheFileSizeUpToACap() {
        // 0 bytes give 60 and 10 MiB give 80; 10,000 MiB is held at the 600 cap.
        assertEquals(80, AppUtils.computePollCount(10L * 1048576L));
        assertEquals(60, AppUtils.computePollCount(0));
        assertEquals(600, AppUtils.computePollCount(10_000L * 1048576L));
    }

    @Test
    public void theAdvertisedNameIsTheFirstNameStructure() {
        // Each structure is a length, then a type, then data, and the length counts the type byte:
        // flags, a 16-bit UUID list, then a complete local name (0x09). The trailing 0 ends the
        // walk. 0x08 is the shortened name type.
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x0F, 0x18, 5, 0x09, 'W', 'B', 'P', '1', 0};
        assertEquals("WBP1", AppUtils.parseAdvertisedName(record));
        byte[] shortName = {3, 0x08, 'A', 'B'};
        assertEquals("AB", AppUtils.parseAdvertisedName(shortName));
    }

    @Test
    public void aNameStructureRunningPastTheRecordGivesNoName() {
        // The name structure claims 9 bytes but only 3 remain, so the result is null rather than a
        // truncated name. In the second record, 'x' read as a length byte (0x78) overruns the data
        // too.
        byte[] record = {2, 0x01, 0x06, 9, 0x09, 'W', 'B', 'P'};
        assertNull(AppUtils.parseAdvertisedName(record));
        assertNull(AppUtils.parseAdvertisedName("x".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void deviceNamesMapToTheProductLabels() {
        // Matching ignores case and surrounding spaces. An unknown name comes back trimmed, and a
        // blank one gives 未知设备.
        assertEquals("AI血压计", AppUtils.getDeviceDisplayName("FSRKB_BT-001"));
        assertEquals("AI体检智诊仪", AppUtils.getDeviceDisplayName(" y911-ab "));
        assertEquals("AI录音机", AppUtils.getDeviceDisplayName("z36 recorder"));
        assertEquals("Foo", AppUtils.getDeviceDisplayName(" Foo "));
        assertEquals("未知设备", AppUtils.getDeviceDisplayName("  "));
    }

    @Test
    public void jsonIsCutFromTheReplyAndEmptyValuesBecomeNull() {
        // The cut keeps the nested object whole and drops the text around it; "}x{" has its braces
        // in the wrong order and gives null.
        assertEquals("{\"x\":{\"y\":1}}", AppUtils.extractJson("ok {\"x\":{\"y\":1}} end"));
        assertNull(AppUtils.extractJson("}x{"));
        assertNull(AppUtils.extractJson("no json"));
        // A leading byte-order mark and the trailing space are removed, and each missing value
        // after a colon becomes null.
        assertEquals("{\"a\":null,\"b\":null}", AppUtils.sanitizeJsonNulls("\ufeff{\"a\":,\"b\":} "));
    }

    @Test
    public void isoTimesParseWithOrWithoutAZone() {
        // The same instant in four forms. The space-separated form with .123 must equal the Z
        // time, so it is read as UTC with its milliseconds dropped. 11:04 at +0800 is 03:04 UTC.
        Date utc = AppUtils.parseIsoDate("2024-01-02T03:04:05Z");
        assertEquals(utc, AppUtils.parseIsoDate("2024-01-02T03:04:05+00:00"));
        assertEquals(utc, AppUtils.parseIsoDate("2024-01-02 03:04:05.123"));
        assertEquals(utc, AppUtils.parseIsoDate("2024-01-02T11:04:05+0800"));
        assertNull(AppUtils.parseIsoDate("yesterday"));
    }

    @Test
    public void relativeTimesCountMinutesThenHours() {
        long now = System.currentTimeMillis();
        // A time one minute ahead still reads 刚刚. 5 min 1 s ago floors to 5 minutes and 90 minutes
        // floors to 1 hour. Unparseable text is returned unchanged.
        assertEquals("刚刚", AppUtils.formatRelativeTime(isoUtc(now + 60_000L)));
        assertEquals("5分钟前", AppUtils.formatRelativeTime(isoUtc(now - 5 * 60_000L - 1000L)));
        assertEquals("1小时前", AppUtils.formatRelativeTime(isoUtc(now - 90 * 60_000L)));
        assertEquals("yesterday", AppUtils.formatRelativeTime("yesterday"));
    }

    @Test
    public void busyRepliesAreRecognized() {
        // Code 10035 is found despite the full-width colon and surrounding spaces, and the
        // in-progress text also counts as busy; another code and null do not.
        assertTrue(AppUtils.isErrorBusy(" 错误码：10035 "));
        assertTrue(AppUtils.isErrorBusy("任务处理中，请稍候"));
        assertFalse(AppUtils.isErrorBusy("错误码: 10036"));
        assertFalse(AppUtils.isErrorBusy(null));
    }

    @Test
    public void avatarUrlsBecomeHttps() {
        // Spaces and backticks are stripped and http is upgraded to https. A relative path gets
        // the same https base whether or not it starts with a slash, and "0" gives an empty
        // string.
        assertEquals("https://a.example/x.jpg", AppUtils.normalizeAvatarUrl(" `http://a.example/x.jpg` "));
        assertEquals(AppUtils.normalizeAvatarUrl("a.jpg"), AppUtils.normalizeAvatarUrl("/a.jpg"));
        assertTrue(AppUtils.normalizeAvatarUrl("a.jpg").startsWith("https://"));
        assertEquals("", AppUtils.normalizeAvatarUrl("0"));
    }
}
