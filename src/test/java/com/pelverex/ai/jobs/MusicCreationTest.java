package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.MusicCreationActivity;
import com.pelverex.ai.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * AI music creation from the earphone screen ("我的音乐创作"): the style and idea typed, the task
 * created, polled until done and its audio downloaded; then played and shared.
 */
public class MusicCreationTest extends JobTest {

    @Test
    public void aTypedStyleBecomesAFinishedTrackThatPlaysAndShares() throws Exception {
        // the media host: any file the app plays is an 8 s track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        loggedInLauncher();
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "音乐创作");
        MusicCreationActivity music = follow(earphone, MusicCreationActivity.class);

        ((EditText) music.findViewById(R.id.et_music_style)).setText("夏日民谣");
        ((EditText) music.findViewById(R.id.et_music_prompt)).setText("海边的傍晚");
        click(music, R.id.tv_music_submit);
        for (int i = 0; i < 30 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("创作完成"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals("《夏日民谣 · 纯音乐》创作完成", ShadowToast.getTextOfLatestToast());
        RecyclerView list = music.findViewById(R.id.rv_music_creations);
        assertTrue(shownTexts(list).toString(), shownTexts(list).contains("夏日民谣 · 纯音乐"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not playing", music.manager.player != null && music.manager.player.isPlaying());
        assertTrue(new File(music.manager.creations.get(0).localPath).length() > 44);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the playing track's row: its length, 8 s
        TextView length = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_play_duration);
        assertEquals("00:08", length.getText().toString());

        // share: the item's menu, its share row, the share sheet of the track
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_play_more).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.row_delete).performClick();
        idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_title);
        assertEquals("夏日民谣 · 纯音乐", title.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
