/*
 * Tests the health detector's AI analysis screen end to end. adviceForTheReadings first seeds the
 * data the screen reads: a black JPEG as the tongue photo, one person stored in prefs and marked
 * as selected, and a blood-pressure HealthTestRecord that points at the photo. It then reports the
 * network as online, opens the screen from the launcher, makes the speech engine ready and
 * advances the main looper until the advice appears. The first test checks the advice text, the
 * trends, the spoken text, the clipboard and the share chooser. The second lays out the report and
 * checks each score bar's fill width against its score, using scoreBars to find the bars by the
 * shape of their rows.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverex.ai.AiDiagnosisActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.HealthRecordStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The combined AI analysis on the health detector: a person and a blood-pressure reading with the
 * tongue photo taken at that test, as a meter test leaves them (the meters are the devices
 * stand-ins' part); "AI问诊" sends the tongue photo to the image service and the readings to the
 * advice service and shows the advice with the readings' trends, read aloud, copied and shared.
 */
public class AiDiagnosisTest extends JobTest {

    /** The advice screen for a person's blood-pressure reading and tongue photo, once the advice is shown. */
    private AiDiagnosisActivity adviceForTheReadings() throws Exception {
        File tongue = new File(app().getFilesDir(), "tongue_p1.jpg");
        // A black 480×640 JPEG in the app's files dir is used as the tongue photo that the reading
        // links to.
        ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", tongue);
        List<TestPerson> persons = new ArrayList<>();
        persons.add(new TestPerson("p1", "张三", System.currentTimeMillis(), "男", 45, 172, 70));
        // The person list is stored as Gson JSON under test_person_prefs/person_list. p1 is then
        // marked as last selected in app_prefs.
        app().getSharedPreferences("test_person_prefs", Context.MODE_PRIVATE).edit()
                .putString("person_list", new com.google.gson.Gson().toJson(persons)).commit();
        app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_selected_person_id", "p1").putString("last_selected_person_name", "张三").commit();
        HealthTestRecord reading = new HealthTestRecord();
        reading.setPersonId("p1");
        reading.setTestType("blood_pressure");
        reading.setTestTypeName("血压");
        reading.setTestTime(System.currentTimeMillis());
        // The results are stored as JSON: systolic 150, diastolic 95, pulse 78. The tests look for
        // "收缩压 150" in the advice and "150/95 mmHg" in the trends.
        reading.setResultsJson("{\"收缩压\":\"150\",\"舒张压\":\"95\",\"脉搏\":\"78\"}");
        reading.setFacePhotoPath(tongue.getPath());
        // The record is stored through the app's own HealthRecordStore, so the detector reads it
        // as a normal test record.
        new HealthRecordStore(app()).insertRecord(reading);

        // online: Robolectric's default network has no capabilities, which the app reads as offline
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_health_detector);
        HealthDetectorActivity detector = follow(launcher, HealthDetectorActivity.class);
        // appointmentsHeaderText is the detector's control that opens AiDiagnosisActivity.
        click(detector, R.id.appointmentsHeaderText);
        AiDiagnosisActivity diagnosis = follow(detector, AiDiagnosisActivity.class);
        // the system speech engine, with Chinese installed, reports that it is ready
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // The shadow engine does not call onInit by itself, so SUCCESS is delivered by hand once
        // Chinese has been made available.
        shadowOf(diagnosis.adviceSpeaker.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextView advice = diagnosis.findViewById(R.id.ai_content);
        // Polls up to 60 times. Each round advances the main looper by 250 ms and sleeps 50 ms of
        // real time so background replies can land, for at most 15 s of looper time. It returns
        // even if the advice never shows, leaving the callers' assertions to fail.
        for (int i = 0; i < 60 && !advice.getText().toString().contains("健康建议"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        return diagnosis;
    }

    @Test
    public void theReadingsAndTheTonguePhotoGetAdvice() throws Exception {
        AiDiagnosisActivity diagnosis = adviceForTheReadings();
        TextView advice = diagnosis.findViewById(R.id.ai_content);
        assertTrue(advice.getText().toString(), advice.getText().toString().contains("收缩压 150"));
        // Collects every text in the report container into one string, so the trend lines can be
        // searched.
        String trends = JobTest.texts(diagnosis.findViewById(R.id.report_container), new ArrayList<>()).toString();
        assertTrue(trends, trends.contains("最近趋势") && trends.contains("150/95 mmHg"));
        // read aloud, as the screen's speech toggle starts on
        idle();
        // idle above lets the queued speech run before the last spoken text is read.
        String spoken = String.valueOf(shadowOf(diagnosis.adviceSpeaker.tts).getLastSpokenText());
        assertTrue(spoken, spoken.contains("健康建议"));

        // copied and shared as shown
        click(diagnosis, R.id.btn_refresh);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals(diagnosis.currentAdviceText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // btn_retry shares the advice through a chooser whose wrapped intent carries the same
        // text.
        click(diagnosis, R.id.btn_retry);
        Intent chooser = shadowOf(diagnosis).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(diagnosis.currentAdviceText, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachCategoryBarIsFilledToItsScore() throws Exception {
        AiDiagnosisActivity diagnosis = adviceForTheReadings();
        ViewGroup report = diagnosis.findViewById(R.id.report_container);
        // Measures the report at an exact 1080 px width and unbounded height, then lays it out, so
        // the bars get real widths. Without layout every width stays 0.
        report.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        report.layout(0, 0, 1080, report.getMeasuredHeight());
        List<LinearLayout> tracks = new ArrayList<>();
        scoreBars(report, tracks);
        assertTrue("no score bars", !tracks.isEmpty());
        for (LinearLayout track : tracks) {
            ViewGroup row = (ViewGroup) track.getParent();
            // Each row holds a label, a track and a score text, and the score is read from the
            // third child.
            int score = Integer.parseInt(((TextView) row.getChildAt(2)).getText().toString());
            // The fill width is round(track width × max(0.04, score/100)). For example, a 600 px
            // track at score 75 gives 450, and at score 2 the 4% floor gives 24. The 1 px delta
            // allows for rounding.
            int expected = Math.round(track.getWidth() * Math.max(0.04f, score / 100f));
            assertEquals(((TextView) row.getChildAt(0)).getText() + " " + score, expected, track.getChildAt(0).getWidth(), 1);
        }
    }

    /** The bars' tracks: a row's middle view, a box holding the one filled part. */
    private static void scoreBars(View view, List<LinearLayout> out) {
        // A view that is not a group cannot hold a bar row.
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        // A bar row has exactly three children: a TextView, then a LinearLayout holding one child
        // that is not a group, then a TextView whose text is an integer, possibly negative.
        if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView && group.getChildAt(2) instanceof TextView
                && group.getChildAt(1) instanceof LinearLayout && ((LinearLayout) group.getChildAt(1)).getChildCount() == 1
                && !(((LinearLayout) group.getChildAt(1)).getChildAt(0) instanceof ViewGroup)
                && ((TextView) group.getChildAt(2)).getText().toString().matches("-?\\d+")) {
            out.add((LinearLayout) group.getChildAt(1));
            // The children of a matched row are not searched further.
            return;
        }
        // Otherwise every child is searched depth first, so the tracks are collected in layout
        // order.
        for (int i = 0; i < group.getChildCount(); i++) scoreBars(group.getChildAt(i), out);
    }
}
