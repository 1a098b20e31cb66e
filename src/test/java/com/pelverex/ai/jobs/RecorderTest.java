/*
 * Drives the recorder screen with and without the pen from standin.devices.Devices, checking the
 * listed files, the status line and the pen's own store. Tests without a device use the launcher's
 * 录音机 tile and files written into getRecordDir. Tests with the pen add it from the launcher and
 * advance the main looper by fixed amounts, so the app's delayed list requests and the pen's
 * packets are processed. row finds a recording's row by any text it shows, and word reads a
 * button's label even when the button is an image. Downloads are checked byte for byte against the
 * pen's stored recording and by the MP3 frame-sync bits of the converted file.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RecorderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.Devices;

public class RecorderTest extends JobTest {

    /**
     * The tile's label is checked before the click, so a wrong tile fails here rather than at
     * follow.
     */
    private RecorderActivity openRecorder() {
        DeviceSelectActivity launcher = launcher();
        assertEquals("录音机", ((TextView) launcher.findViewById(R.id.btn_recorder)).getText().toString());
        click(launcher, R.id.btn_recorder);
        return follow(launcher, RecorderActivity.class);
    }

    @Test
    public void recorderTileOpensTheRecorderWhichSaysTheDeviceIsNotConnected() {
        RecorderActivity recorder = openRecorder();
        // With no pen added the screen opens disconnected; the two image buttons are read through
        // word.
        assertEquals("设备未连接", ((TextView) recorder.findViewById(R.id.status_text)).getText().toString());
        assertEquals("返回", word(recorder.findViewById(R.id.btn_back)));
        assertEquals("说明书", word(recorder.findViewById(R.id.btn_toggle)));
    }

    @Test
    public void localFilesListTheDownloadedRecordingsButNotEmptyOnes() throws Exception {
        RecorderActivity recorder = openRecorder();
        File dir = recorder.getRecordDir();
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // A 1,536-byte file should show as 1.5 KB (1536 / 1024 = 1.5); the zero-byte file made
        // next must not be shown at all.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "20240102030405.mp3"))) {
            out.write(new byte[1536]);
        }
        assertTrue(new File(dir, "20240102030500.mp3").createNewFile());

        assertEquals("本地文件", ((TextView) recorder.findViewById(R.id.btn_secondary)).getText().toString());
        click(recorder, R.id.btn_secondary);
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000);
        List<String> shown = shownTexts(list);
        assertTrue(shown.toString(), shown.contains("20240102030405") && shown.contains("1.5 KB"));
        assertTrue(shown.toString(), !shown.contains("20240102030500"));
    }

    /** The recorder added from the launcher, its list loaded (the app asks 1.5 s after opening). */
    private RecorderActivity addedRecorder() throws InterruptedException {
        // idleFor(1600) is 100 ms past the app's 1.5 s delay, so the list reply is processed
        // before the caller looks at the rows.
        devices();
        RecorderActivity recorder = follow(addDevice("AI Recorder"), RecorderActivity.class);
        idleFor(1600);
        return recorder;
    }

    /** The row of the recording whose time or custom name is shown. */
    private static View row(RecyclerView list, String shown) {
        // shownTexts runs first so the list's children are bound before they are scanned; only
        // rows with a btn_play count, which passes over section headers.
        shownTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.btn_play) != null && seen(row).contains(shown)) return row;
        }
        throw new AssertionError(shown + " not listed: " + seen(list));
    }

    /** The word on a button: its text, or the word shown over an image button's placeholder. */
    private static String word(View button) {
        // For an image button the label is taken as the second child of its parent, so this relies
        // on the button and its word sharing a parent with the word at index 1.
        return String.valueOf(((TextView) (button instanceof TextView ? button : ((ViewGroup) button.getParent()).getChildAt(1))).getText());
    }

    /** A recording made with the pen's own button (22,500 bytes, listed as 22.0 KB), once the list shows it. */
    private static String recordOnThePen() {
        // The first press starts recording and 2.1 s lets the app show it; the second stops it,
        // and the 11.6 s idle lets the app's list refresh run. The newest recording is taken as
        // the last key of the pen's recordings.
        Devices.recorder.pressButton();
        idleFor(2100);
        Devices.recorder.pressButton();
        idleFor(10000 + 1600);
        List<String> names = List.copyOf(Devices.recorder.recordings.keySet());
        return names.get(names.size() - 1);
    }

    @Test
    public void addedRecorderListsItsRecordingsWithItsMemoryAndBatteryAndDownloadsOne() throws Exception {
        RecorderActivity recorder = addedRecorder();
        // 21.9 KB matches the two rows below together: 14.6 KB plus 7.3 KB.
        assertEquals("● 已连接  |  总内存: 2.0 GB  |  已用: 21.9 KB",
                ((TextView) recorder.findViewById(R.id.status_text)).getText().toString());
        assertEquals("80%", ((TextView) recorder.findViewById(R.id.progress_text)).getText().toString());
        assertEquals("设备文件", word(recorder.findViewById(R.id.btn_primary)));
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        List<String> shown = shownTexts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("2026-12-01 08:30:00", "14.6 KB", "2026-11-30 20:15:00", "7.3 KB")));

        // The download arrives in 52 58 packets and is saved as SBC, then converted to MP3 by the conversion service.
        View download = row(list, "2026-12-01 08:30:00").findViewById(R.id.btn_play);
        assertEquals("下载", word(download));
        download.performClick();
        idleFor(200);
        // The SBC file is named from the recording's time without separators and must equal the
        // pen's bytes exactly; the MP3 appears later, so its length is awaited.
        File sbc = new File(recorder.getRecordDir(), "20261201083000.sbc");
        assertArrayEquals(Devices.recorder.recordings.get("20261201083000"), Files.readAllBytes(sbc.toPath()));
        File mp3 = new File(recorder.getRecordDir(), "20261201083000.mp3");
        await(() -> mp3.length() > 0, 10000);
        byte[] head = Files.readAllBytes(mp3.toPath());
        // An MP3 frame header starts with eleven set sync bits: all of the first byte and the top
        // three bits (0xE0) of the second.
        assertTrue("not MP3", (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
    }

    @Test
    public void aRecordingRenamedAndDeletedLeavesTheListAndTheRecorder() throws Exception {
        RecorderActivity recorder = addedRecorder();
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        View renameButton = row(list, "2026-11-30 20:15:00").findViewById(R.id.btn_rename);
        assertEquals("重命名", word(renameButton));
        renameButton.performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // In this dialog tv_submit carries the word 取消 and clicking tv_cancel applies the name
        // typed into et_delete, as the row found by Meeting below shows.
        assertEquals("取消", word(rename.findViewById(R.id.tv_submit)));
        ((EditText) rename.findViewById(R.id.et_delete)).setText("Meeting");
        rename.findViewById(R.id.tv_cancel).performClick();
        idle();
        // The renamed row is found by its new name. Deleting it must remove it from the pen too,
        // leaving only the other recording.
        View deleteButton = row(list, "Meeting").findViewById(R.id.btn_delete);
        assertEquals("删除", word(deleteButton));
        deleteButton.performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.btn_recorder_dialog_confirm).performClick();
        idleFor(200);
        assertTrue(!shownTexts(list).contains("Meeting") && shownTexts(list).contains("2026-12-01 08:30:00"));
        assertEquals(List.of("20261201083000"), List.copyOf(Devices.recorder.recordings.keySet()));
    }

    @Test
    public void recordingStartedAndStoppedOnThePenShowsWhileItRunsAndThenInTheList() throws Exception {
        RecorderActivity recorder = addedRecorder();
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        Devices.recorder.pressButton();
        idleFor(2100);
        // While the pen records, a row showing 正在录音 appears; after the stop it must give way to
        // the new recording, making three in all.
        assertTrue(shownTexts(list).toString(), shownTexts(list).toString().contains("正在录音"));
        Devices.recorder.pressButton();
        idleFor(10000 + 1600);
        List<String> names = List.copyOf(Devices.recorder.recordings.keySet());
        String made = names.get(names.size() - 1);
        List<String> shown = shownTexts(list);
        assertTrue(shown.toString(), names.size() == 3 && !shown.toString().contains("正在录音") && shown.contains(made));
    }

    @Test
    public void recordingsSelectedTogetherAreDeletedOneAfterAnother() throws Exception {
        RecorderActivity recorder = addedRecorder();
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        shownTexts(list);
        // A section header row shows its label and 管理. Tapping 管理 turns it into selection
        // controls, and productSubtitle, productStatus and orderCount are the views that carry
        // those words in this row.
        assertEquals(List.of("三天前", "管理"), seen(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.productSubtitle).performClick(); // the section's 管理
        shownTexts(list);
        assertEquals(List.of("三天前", "已选 0 个", "全选", "删除", "退出管理"), seen(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.productStatus).performClick(); // 全选
        shownTexts(list);
        list.getChildAt(0).findViewById(R.id.orderCount).performClick(); // 删除
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_recorder_dialog_confirm).performClick();
        // The selected recordings are deleted on the pen one after another, so a second of looper
        // time is given before the pen must be empty.
        idleFor(1000);
        assertTrue(Devices.recorder.recordings.isEmpty());
        List<String> shown = shownTexts(list);
        assertTrue(shown.toString(), !shown.contains("2026-12-01 08:30:00") && !shown.contains("2026-11-30 20:15:00"));
    }

    @Test
    public void aGarbledPacketIsAskedForAgainAndTheFileIsWhole() throws Exception {
        RecorderActivity recorder = addedRecorder();
        // garbleOnce is set before the download starts; the saved file still has to equal the
        // pen's bytes, which shows the garbled packet was asked for again.
        Devices.recorder.garbleOnce = 2000;
        row(recorder.findViewById(R.id.recycler_view), "2026-11-30 20:15:00").findViewById(R.id.btn_play).performClick();
        idleFor(3000);
        File sbc = new File(recorder.getRecordDir(), "20261130201500.sbc");
        assertArrayEquals(Devices.recorder.recordings.get("20261130201500"), Files.readAllBytes(sbc.toPath()));
    }

    @Test
    public void aRecordingOfNoWholeNumberOfKilobytesDownloadsToItsEnd() throws Exception {
        RecorderActivity recorder = addedRecorder();
        String made = recordOnThePen();
        // The list rounds 22,500 bytes to 22.0 KB (22,528 bytes); the download ends at the size the pen reports.
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        row(list, made).findViewById(R.id.btn_play).performClick();
        // Downloaded and converted, the row shows its texts with the duration being read, and neither its progress nor a download state word.
        await(() -> { shownTexts(list); return seen(list).contains("加载中..."); }, 10000);
        // The time text is rebuilt from the name, for example 20261201083000 becomes 2026-12-01
        // 08:30:00. The row's texts then come in order: name, time, the pending duration, size and
        // the three buttons' words.
        String time = made.replaceFirst("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)", "$1-$2-$3 $4:$5:$6");
        assertEquals(List.of(made, time, "加载中...", "22.0 KB", "下载", "重命名", "删除"), seen(row(list, made)));
        // 22,500 / 1024 ≈ 21.97, shown as 22.0 KB, so a file equal to the pen's 22,500 bytes
        // proves the download stopped at the reported size.
        assertArrayEquals(Devices.recorder.recordings.get(made), Files.readAllBytes(new File(recorder.getRecordDir(), made + ".sbc").toPath()));
        assertTrue(new File(recorder.getRecordDir(), made + ".mp3").length() > 0);
    }

    @Test
    public void afterAnOlderRecordingsDownloadTheNewestRowUnderTodayShowsNoOtherRecording() throws Exception {
        RecorderActivity recorder = addedRecorder();
        String made = recordOnThePen();
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        row(list, "2026-11-30 20:15:00").findViewById(R.id.btn_play).performClick();
        await(() -> { shownTexts(list); return seen(list).contains("加载中..."); }, 10000); // downloaded, its duration being read
        // The newest recording's row under 今天 while it downloads (a garbled packet is asked for again).
        Devices.recorder.garbleOnce = 2000;
        row(list, made).findViewById(R.id.btn_play).performClick();
        List<String> others = List.of("2026-11-30 20:15:00", "7.3 KB", "2026-12-01 08:30:00", "14.6 KB");
        // Ten checks 100 ms apart sample the list while the newest recording downloads. Each time
        // position 0 must be the 今天 header, and position 1 must show neither older recording's
        // time nor its size.
        for (int i = 0; i < 10; i++) {
            idleFor(100);
            shownTexts(list);
            assertEquals("今天", seen(list.findViewHolderForAdapterPosition(0).itemView).get(0));
            List<String> today = seen(list.findViewHolderForAdapterPosition(1).itemView);
            assertTrue(today.toString(), Collections.disjoint(today, others));
        }
    }
}
