/*
 * Checks the screen earphone's status screen as it opens from the launcher. It drops the
 * earphone's audio link in the Bluetooth headset shadow and checks the screen reports the loss. It
 * then checks that the screen's reconnect hint restores the link and that the start control opens
 * DialogueTranslationActivity.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.ScreenEarphoneActivity;
import com.pelverex.ai.service.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.Devices;

/** The screen earphone (stubs/devices ScreenEarphone), added from the launcher. */
public class ScreenEarphoneTest extends JobTest {

    /**
     * Static and taking a JobTest, so other test classes can reach this screen the same way.
     * devices() prepares the devices, and addDevice adds the named device from the launcher.
     */
    static ScreenEarphoneActivity openScreenEarphone(JobTest test) throws InterruptedException {
        devices();
        return test.follow(test.addDevice("AI翻译学习机"), ScreenEarphoneActivity.class);
    }

    /**
     * Reads the current text of a TextView on the screen by id.
     */
    private static String text(ScreenEarphoneActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void addedScreenEarphoneShowsBothLinksAndReconnectsItsDroppedAudio() throws Exception {
        ScreenEarphoneActivity screen = openScreenEarphone(this);
        assertEquals("已连接", text(screen, R.id.ble_status_text));
        assertEquals("音频已就绪", text(screen, R.id.audio_status_text));
        assertEquals("开始翻译", text(screen, R.id.action_button_text));

        // The earphones' audio link drops: the screen notices it on its next poll.
        shadowOf(App.getInstance().getSystemBluetoothManager().headsetProxy).removeDevice(Devices.screenEarphone.audio);
        // Two seconds of idling give the screen's poll time to run and see the dropped audio
        // device.
        idleFor(2000);
        assertEquals("音频未连接", text(screen, R.id.audio_status_text));
        // The dropped link also opens a dialog; it is dismissed so it cannot cover the next click.
        Dialog dropped = ShadowDialog.getLatestDialog();
        assertTrue(dropped.isShowing());
        dropped.dismiss();

        click(screen, R.id.device_disconnect_hint);
        // The hint's click reconnects the audio. After the next poll both status texts are back to
        // their first values.
        idleFor(2000);
        assertEquals("音频已就绪", text(screen, R.id.audio_status_text));
        assertEquals("开始翻译", text(screen, R.id.action_button_text));

        // the word stands on the control that starts the translation
        tapOn(screen, "开始翻译");
        // Tapping the start words starts the dialogue translation screen.
        assertEquals(DialogueTranslationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
