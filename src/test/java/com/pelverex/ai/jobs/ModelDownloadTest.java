package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.pelverex.ai.R;
import com.pelverex.ai.service.SpeechRecognitionService;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The offline speech model: the glasses screen, opened from the connect screen, finds no model in
 * place, shows its download dialog and fetches the four files (the encoder by size probe and
 * ranges) from the model mirror.
 */
public class ModelDownloadTest extends JobTest {

    @Test
    public void theGlassesScreenDownloadsTheMissingSpeechModel() throws Exception {
        glassesScreen();
        // the download dialog that the screen showed (on a slow machine the small download may
        // already have ended and closed it; another dialog of the screen may have come up after it)
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.pb_download) != null).findFirst().orElse(null);
        assertTrue("no download dialog", dialog != null);
        await(() -> SpeechRecognitionService.isModelReady(app()), 20000);
        await(() -> !dialog.isShowing(), 10000);
        File encoder = new File(app().getFilesDir(), "sherpa-model/encoder-epoch-99-avg-1.int8.onnx");
        assertEquals(4096 + "encoder-epoch-99-avg-1.int8.onnx".length() * 64, encoder.length());
    }
}
