package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.SentenceClickSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * A recording transcribed, with the AI's summary, title and mind map. The recording is a 30 s MP3
 * in the recorder's folder, as the recorder's download leaves it (the download itself is the
 * recorder stand-in's part); from the recorder's local list it opens the result screen, which
 * uploads it, submits the transcription, fetches the combined result and asks for the summary.
 */
public class CombinedResultTest extends JobTest {

    /** A silent MPEG-1 layer III file (32 kHz, mono, 32 kbit/s) of the given seconds. */
    static byte[] mp3(int seconds) {
        int frames = seconds * 32000 / 1152;
        byte[] out = new byte[frames * 144];
        for (int f = 0; f < frames; f++) {
            out[f * 144] = (byte) 0xFF;
            out[f * 144 + 1] = (byte) 0xFB;
            out[f * 144 + 2] = 0x18;
            out[f * 144 + 3] = (byte) 0xC0;
        }
        return out;
    }

    static CombinedResultActivity openResult(JobTest test, int seconds) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        DeviceSelectActivity launcher = test.loggedInLauncher();
        test.click(launcher, R.id.btn_recorder);
        RecorderActivity recorder = test.follow(launcher, RecorderActivity.class);
        File dir = recorder.getRecordDir();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "20260102030405.mp3"))) {
            out.write(mp3(seconds));
        }
        test.click(recorder, R.id.btn_secondary);
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        for (int i = 0; i < 50 && (list.getAdapter() == null || !shownTexts(list).contains("20260102030405")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // 0 is the date label
        idle();
        return test.follow(recorder, CombinedResultActivity.class);
    }

    /** The result screen once its summary and title are in. */
    static CombinedResultActivity summarized(JobTest test, int seconds) throws Exception {
        CombinedResultActivity result = openResult(test, seconds);
        // until the summary is shown and nothing is still being generated (as a user waits for it)
        for (int i = 0; i < 50 && (result.formattedSummaryMarkdown == null || result.title == null
                || !result.title.startsWith("录音纪要") || result.isContentGenerating
                || result.isFormattingSummary || result.hasPendingFormattedSummary()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        return result;
    }

    @Test
    public void aRecordingIsTranscribedSummarizedAndMappedAndPlaysFromASentence() throws Exception {
        CombinedResultActivity result = summarized(this, 30);
        // the summary tab: the AI's title, then its four sections built from the 5 transcribed stretches
        click(result, R.id.tab_summary);
        String summary = result.resultText.getText().toString();
        assertTrue(summary, summary.startsWith("录音纪要：第1段录音"));
        assertTrue(summary, summary.contains("共5句") && summary.contains("智能章节") && summary.contains("说话人2: 第4段录音，从0:17到0:23"));

        // the mind map, drawn in the WebView from the AI's JSON
        click(result, R.id.tab_mindmap);
        assertEquals(View.VISIBLE, result.mindmapWebView.getVisibility());
        String page = shadowOf(result.mindmapWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("\"Title\":\"说话人2:第2段录音，从0:05到0:11，共6秒\""));

        // the transcript: a tap on the third sentence plays from its start
        click(result, R.id.tab_transcript);
        Spanned transcript = (Spanned) result.resultText.getText();
        SentenceClickSpan[] sentences = transcript.getSpans(0, transcript.length(), SentenceClickSpan.class);
        assertEquals(5, sentences.length);
        sentences[2].onClick(result.resultText);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sentences[2].position, (long) result.mediaPlayer.getCurrentPosition());
        assertTrue(result.mediaPlayer.isPlaying());
    }

    /** Export and share the summary: the share page is uploaded, checked, and handed to the system's share sheet. */
    @Test
    public void theSummaryIsPublishedAsASharePageAndShared() throws Exception {
        CombinedResultActivity result = summarized(this, 12);
        click(result, R.id.expand_button);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_browser) != null, 10000);
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            assertEquals(1, server.ai.shares.size());
            assertTrue(server.ai.shares.values().iterator().next().contains("第2段录音"));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_browser).performClick();
        idle();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String id = server.ai.shares.keySet().iterator().next().replace(".json", "");
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("?id=" + id));

        // exported as plain text (导出摘要) to the documents folder
        click(result, R.id.cancel_edit_button);
        File[] exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "晨光助手").listFiles();
        assertEquals(1, exported.length);
        String text = new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, exported[0].getName().startsWith("摘要_") && text.startsWith("录音纪要") && text.contains("\n智能章节\n"));
    }

    /** The transcript's editor (编辑原文): the edited text is saved, shown on the transcript tab, and summarized on 重新生成. */
    @Test
    public void theTranscriptIsEditedAndItsEditSummarizedAgain() throws Exception {
        CombinedResultActivity result = summarized(this, 12);
        click(result, R.id.back_bottom_button);
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText text = find(editor.getWindow().getDecorView(), EditText.class);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("【说话人1】"));
        text.setText("【说话人1】\n  改过的第一句");
        for (TextView view : findAll(editor.getWindow().getDecorView(), TextView.class)) {
            if ("保存".contentEquals(view.getText())) view.performClick();
        }
        idle();
        assertTrue(!editor.isShowing());
        click(result, R.id.tab_transcript);
        assertEquals("【说话人1】\n  改过的第一句", result.resultText.getText().toString());
        assertEquals("查看原文", ((TextView) result.findViewById(R.id.edit_toggle_button)).getText().toString());

        // the summary analysed again (重新生成) from the edited text
        click(result, R.id.tab_summary);
        click(result, R.id.regenerate_button);
        await(() -> !result.isRegenerating, 10000);
        assertTrue(result.resultText.getText().toString(), result.resultText.getText().toString().contains("改过的第一句"));
    }

    /** 编辑原文 tapped while the transcript is still being fetched: a notice, and no editor. */
    @Test
    public void theEditorBeforeAnyTranscriptSaysThereIsNoneYet() throws Exception {
        CombinedResultActivity result = openResult(this, 12);
        assertTrue(result.taskResult == null && result.editedTranscript == null);
        result.findViewById(R.id.back_bottom_button).performClick();
        assertEquals("暂无原文内容", ShadowToast.getTextOfLatestToast());
    }

    /** The mind map's image: saved to the pictures (保存导图) and handed to the share sheet (分享导图). */
    @Test
    public void theMindMapImageIsSavedAndShared() throws Exception {
        CombinedResultActivity result = summarized(this, 12);
        click(result, R.id.tab_mindmap);
        // Under Robolectric a WebView's frame is set by its (absent) Chromium provider, so it stays 0 by 0 at every
        // layout pass: the test gives it the frame a phone would (360 by 400)
        WebView map = result.mindmapWebView;
        ReflectionHelpers.setField(map, "mRight", map.getLeft() + 360);
        ReflectionHelpers.setField(map, "mBottom", map.getTop() + 400);
        // the pictures' media store: the app inserts its first row, and writes the image to it
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(result.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), picture);
        click(result, R.id.export_text_button);
        idleFor(2500);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        ContentValues saved = shadowOf(result.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", saved.getAsString("mime_type"));
        int density = (int) result.getResources().getDisplayMetrics().density;
        assertEquals(360 * density * 5 / 2, BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size()).getWidth());

        Thread.sleep(2000); // one capture in two seconds, on the wall clock
        click(result, R.id.export_markdown_button);
        idleFor(2500);
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertTrue(ShadowToast.getTextOfLatestToast(), chooser != null);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(new File(result.getCacheDir(), "share"), image.getLastPathSegment()).getPath(), size);
        assertEquals(360 * density * 5, size.outWidth);
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
