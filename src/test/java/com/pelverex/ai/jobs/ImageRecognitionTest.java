package com.pelverex.ai.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.ImageRecognitionActivity;
import com.pelverex.ai.service.App;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A glasses photo described and read aloud. The photo's transfer from the glasses is the glasses
 * stand-in's part: here the photo is the file the app's voice-wake service is handed, and the
 * service's own step (App.setPendingImageRecognitionResult) is where the test starts; the
 * launcher then opens the recognition screen, which sends the picture to the image service and
 * speaks its description.
 */
public class ImageRecognitionTest extends JobTest {

    @Test
    public void aGlassesPhotoIsDescribedByItsFormatAndSizeAndReadAloud() throws Exception {
        File photo = new File(app().getFilesDir(), "glasses_photo.jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        App.getInstance().setPendingImageRecognitionResult(photo.getPath(), photo.getName(), null);

        DeviceSelectActivity launcher = launcher();
        ImageRecognitionActivity screen = follow(launcher, ImageRecognitionActivity.class);
        // the system speech engine reports that it is ready, as Android's does once bound
        shadowOf(screen.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> screen.statusText.getText().toString().startsWith("识别完成"), 15000);
        String shown = screen.statusText.getText().toString();
        assertTrue(shown, shown.contains("320×240 的 JPEG 图片"));
        String spoken = String.valueOf(shadowOf(screen.tts).getLastSpokenText());
        assertTrue(spoken, spoken.contains("320×240 的 JPEG 图片"));
    }
}
