/*
 * Exercises the wake-word settings screen reached from the launcher's mine page. The switch test
 * checks the default switch states, confirms that opening the screen writes nothing to
 * "voice_wake_word_prefs", then flips two switches and reopens the screen to confirm that they and
 * the untouched ones keep their state. The training test feeds the microphone a synthetic tone,
 * records three takes, waits for the completion text and result panel, retrains and closes. It
 * then opens the training for the other wake word. The last test reaches the eye massager's
 * voice-command page and checks its HTML table.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.EyeMassagerActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.VoiceCommandActivity;
import com.pelverex.ai.VoiceTrainingActivity;
import com.pelverex.ai.VoiceWakeWordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

/** The wake words and voice commands: their switches, the voiceprint training, the command list. */
public class VoiceWakeWordTest extends JobTest {

    /**
     * Each call opens a new launcher and walks to the wake-word screen, so a second call reads
     * only what was saved.
     */
    private VoiceWakeWordActivity wakeWords() {
        DeviceSelectActivity launcher = launcher();
        return fromMine(launcher, R.id.mine_item_wake_word, VoiceWakeWordActivity.class);
    }

    /**
     * The id must belong to a Switch, or the cast throws.
     */
    private static boolean on(VoiceWakeWordActivity screen, int id) {
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    @Test
    public void theSwitchesKeepWhatTheUserSetAcrossVisits() {
        VoiceWakeWordActivity screen = wakeWords();
        assertTrue(on(screen, R.id.switchXiaoyue));
        assertFalse(on(screen, R.id.switchXiaoy));
        assertTrue(on(screen, R.id.switchTakePhoto));
        // Opening the screen saves nothing.
        assertTrue(app().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getAll().isEmpty());

        // Flips one switch off to on and another on to off, so persistence is checked in both
        // directions.
        click(screen, R.id.switchXiaoy);
        click(screen, R.id.switchTakePhoto);
        screen.finish();

        // A new screen instance has nothing from the old one except what was saved, so the
        // expected states prove persistence.
        VoiceWakeWordActivity again = wakeWords();
        assertTrue(on(again, R.id.switchXiaoy));
        assertFalse(on(again, R.id.switchTakePhoto));
        assertTrue(on(again, R.id.switchXiaoyue));
        assertTrue(on(again, R.id.switchVolumeUp));
        assertTrue(on(again, R.id.switchStopAudioRecord));
    }

    @Test
    public void theVoiceprintTrainingPromptsTheChosenWakeWord() throws InterruptedException {
        VoiceWakeWordActivity screen = wakeWords();
        click(screen, R.id.aboutXiaoy);
        VoiceTrainingActivity training = follow(screen, VoiceTrainingActivity.class);
        assertEquals("请说：小y小y", ((TextView) training.findViewById(R.id.promptText)).getText().toString());

        // three takes through the microphone's word (the user speaks: a tone), then the result panel
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills the whole requested range with a sine of amplitude 3000 stepping 0.3
        // radians per sample, for example sample 5 gives 3000·sin(1.5) ≈ 2992, and reports the
        // full size read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (3000 * Math.sin(i * 0.3));
                return size;
            }
        });
        // Each take taps record once to start and once to stop, then waits until the mic icon is
        // enabled again or the third round has been reached.
        for (int take = 1; take <= 3; take++) {
            tapOn(training, "录音");
            assertEquals("正在录制，请说出 小y小y ...", training.statusText.getText().toString());
            tapOn(training, "录音");
            await(() -> training.micIcon.isEnabled() || training.roundIndex == 3, 5000);
        }
        await(() -> "声纹注册完成！".equals(training.promptText.getText().toString()), 10000);
        // Runs delayed work for 1500 ms so the switch from the start panel to the result panel has
        // happened before the visibility check.
        idleFor(1500);
        assertEquals(View.GONE, training.startPanel.getVisibility());
        // Retraining resets the round counter to 1 of 3 and shows the start panel again.
        tapOn(training, "重新训练");
        assertEquals("第 1 次 / 共 3 次", training.countText.getText().toString());
        assertEquals(View.VISIBLE, training.startPanel.getVisibility());
        tapOn(training, "返回");
        assertTrue(training.isFinishing());
        // Clears the tone source so later audio reads in this run don't get it.
        ShadowAudioRecord.clearSource();
        click(screen, R.id.aboutXiaoyue);
        VoiceTrainingActivity other = follow(screen, VoiceTrainingActivity.class);
        assertEquals("请说：小跃小跃", ((TextView) other.findViewById(R.id.promptText)).getText().toString());
        tapOn(other, "关闭");
        assertTrue(other.isFinishing());
    }

    @Test
    public void theEyeMassagerListsItsVoiceCommands() {
        // Grants the Bluetooth permissions and enables the shadow adapter before the launcher
        // opens the eye massager.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_eye_massager);
        EyeMassagerActivity eye = follow(launcher, EyeMassagerActivity.class);
        // The button with id btnRebind carries the voice-command label on this screen and opens
        // the command list.
        assertEquals("语音指令", ((TextView) eye.findViewById(R.id.btnRebind)).getText().toString());
        click(eye, R.id.btnRebind);
        VoiceCommandActivity commands = follow(eye, VoiceCommandActivity.class);
        // Reads the HTML the page loaded with a base URL and expects a wake-word entry inside a
        // table cell.
        String page = shadowOf((WebView) commands.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("唤醒词") && page.contains("<td>"));
        tapOn(commands, "返回");
        assertTrue(commands.isFinishing());
    }
}
