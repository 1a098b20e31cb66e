package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.SpeechRecognitionService;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The offline speech model: the glasses screen finds no model in place, shows its download
 * dialog and fetches the four files (the encoder by size probe and ranges) from the model mirror.
 */
public class ModelDownloadTest extends JobTest {

    @Test
    public void theGlassesScreenDownloadsTheMissingSpeechModel() throws Exception {
        DeviceSelectActivity launcher = launcher();
        ((App) app()).setSelectedBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        click(launcher, R.id.btn_ai_glasses);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).create();
        // the glasses' Wi-Fi API as the glasses report it over BLE, here a closed local port
        MainActivity.setLatestWifiOperationApi(controller.get(), "http://localhost:1/api/glass/file-list");
        controller.start().postCreate(null).resume().visible();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no download dialog", dialog != null && dialog.isShowing());
        await(() -> SpeechRecognitionService.isModelReady(app()), 20000);
        await(() -> !dialog.isShowing(), 10000);
        File encoder = new File(app().getFilesDir(), "sherpa-model/encoder-epoch-99-avg-1.int8.onnx");
        assertEquals(4096 + "encoder-epoch-99-avg-1.int8.onnx".length() * 64, encoder.length());
    }
}
