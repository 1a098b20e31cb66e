package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelverex.ai.PhotoTranslateActivity;
import com.pelverex.ai.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Photo translation. Nothing in the app starts PhotoTranslateActivity (no class, intent or layout
 * names it), so after the launcher the test opens it directly; its album button picks the picture
 * made for the test; the image service's reading of it is shown, and its translation on the
 * translate button. Azure is shadowed as in TranslationTest.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class PhotoTranslateTest extends JobTest {

    @Test
    public void aPickedPictureIsReadAndTranslated() throws Exception {
        File picture = new File(app().getCacheDir(), "menu.png");
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        launcher();
        PhotoTranslateActivity screen = Robolectric.buildActivity(PhotoTranslateActivity.class).setup().get();

        click(screen, R.id.btn_photo_translation);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TextView original = screen.findViewById(R.id.recognized_id);
        await(() -> original.getText().toString().startsWith("A 200x300 PNG picture"), 15000);
        // the translate button shows the translation
        click(screen, R.id.btn_speak_original);
        assertEquals("一张200×300 的 PNG 图片，大小 " + Math.max(1, picture.length() / 1024) + " KB。",
                ((TextView) screen.findViewById(R.id.translated_id)).getText().toString());
    }
}
