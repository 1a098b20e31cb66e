/*
 * Drives the blood pressure meter's screen from the launcher under Robolectric. Each case sets the
 * Bluetooth permissions and adapter state, taps the measure button and moves the main looper's
 * clock, then checks the scan, retry, measurement, error and history paths. The measuring cases
 * move the clock by fixed sums of milliseconds, so the timing of the screen's steps is part of
 * what they check. The advice cases also go through the diagnosis screen and the text-to-speech
 * shadow, and they read the screen's currentAdvice and aiHelper fields directly.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import org.junit.Test;

import standin.devices.Devices;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The blood pressure meter: launcher tile "血压仪", then "开始测量" scans for the meter. */
public class BloodPressureTest extends JobTest {

    /**
     * Opens the meter through its launcher tile and checks that the idle screen offers 开始测量, so
     * every case starts from the same label.
     */
    private BloodPressureActivity openMeterScreen() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_blood_pressure);
        BloodPressureActivity screen = follow(launcher, BloodPressureActivity.class);
        assertEquals("开始测量", text(screen, R.id.measureButton));
        return screen;
    }

    /**
     * Both the scan and connect permissions are granted whatever the flag is, and only the adapter
     * is switched. A case that never calls this runs without the permissions and meets the
     * rationale dialog instead.
     */
    private void allowBluetooth(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (on) adapter.enable(); else adapter.disable();
    }

    /**
     * The id must name a TextView on this screen, or the cast throws.
     */
    private static String text(BloodPressureActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void measureScansForTheMeterAndASecondTapWhileScanningOnlyAsksToWait() {
        allowBluetooth(true);
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        assertEquals("扫描中", text(screen, R.id.stateLabel));
        assertEquals("正在准备测量，请稍候...", text(screen, R.id.adviceText));
        // A second tap while scanning only shows a toast, and the status line still names the
        // scan, so no second scan replaced the first.
        click(screen, R.id.measureButton);
        assertTrue(ShadowToast.showedToast("正在扫描设备，请稍候"));
        assertEquals("正在扫描血压计设备...", text(screen, R.id.statusText));
    }

    @Test
    public void withBluetoothOffTheTapAsksToTurnItOnAndStaysIdle() {
        allowBluetooth(false);
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        assertTrue(ShadowToast.showedToast("请先打开手机蓝牙"));
        assertEquals("待测量", text(screen, R.id.stateLabel));
        // The same screen takes the next tap once the adapter is on, so the refusal left nothing
        // behind that blocks a later scan.
        allowBluetooth(true);
        click(screen, R.id.measureButton);
        assertEquals("扫描中", text(screen, R.id.stateLabel));
    }

    @Test
    public void withoutBluetoothPermissionTheTapExplainsAndAsksFirst() {
        // allowBluetooth is not called here, so neither Bluetooth permission is granted.
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale != null && rationale.isShowing());
        String message = ((TextView) rationale.findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(message, message.contains("蓝牙：用于搜索附近的蓝牙设备"));
        assertEquals("待测量", text(screen, R.id.stateLabel));
    }

    @Test
    public void aScanThatFindsNoMeterRetriesThreeTimesThenGivesUp() {
        allowBluetooth(true);
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        // Each scan gives up after 15 s; a retry scans again 0.9 s later.
        assertEquals(15000, clockUntilStatus(screen, "未扫描到血压计设备，正在重试(1/3)"), 100);
        clockUntilStatus(screen, "未扫描到血压计设备，正在重试(2/3)");
        clockUntilStatus(screen, "未扫描到血压计设备，正在重试(3/3)");
        // After the third retry the screen stops and shows a final status instead of a fourth
        // retry.
        clockUntilStatus(screen, "未扫描到设备，请重试");
        assertTrue(ShadowToast.showedToast("没有扫描到血压计设备"));
        assertEquals("待测量", text(screen, R.id.stateLabel));
    }

    /** Moves the clock on in 100 ms steps until the status shows the text; returns the time taken. */
    private long clockUntilStatus(BloodPressureActivity screen, String status) {
        // Under Robolectric this uptime is the clock that idleFor advances. The 20 s bound ends
        // the loop with a failure when the status never shows.
        long start = SystemClock.uptimeMillis();
        while (!status.equals(text(screen, R.id.statusText))) {
            assertTrue("no \"" + status + "\" within 20 s", SystemClock.uptimeMillis() - start < 20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The result counts whole steps: a status that first shows after 150 steps gives 15000.
        return SystemClock.uptimeMillis() - start;
    }

    @Test
    public void measuringOnTheCuffShowsItsPressureAndThenItsResult() {
        devices();
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        // 1000 + 1200 + 180 + 450 + 600 = 3430 ms reaches the pressure phase, and another 2000 ms
        // (5430 in all) reaches the result.
        idleFor(1000 + 1200 + 180 + 450 + 600);
        assertEquals("测量中", text(screen, R.id.statusText));
        idleFor(2000);
        assertEquals("测量完成", text(screen, R.id.statusText));
        assertEquals("118", text(screen, R.id.systolicText));
        assertEquals("76", text(screen, R.id.diastolicText));
        assertEquals("72", text(screen, R.id.pulseText));
        // The cuff itself counted exactly one measurement, so the shown reading came from a single
        // run.
        assertEquals(1, Devices.bloodPressureCuff.measurements);
    }

    /** The meter's screen after a measurement for 张伟, added on the meter (no tongue photo). */
    private BloodPressureActivity measuredForANewPerson() {
        BloodPressureActivity screen = openMeterScreen();
        // Tapping the tongue card opens an AlertDialog, and its positive button is pressed before
        // the person is added on the meter.
        click(screen, R.id.tongueCard);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        HealthPersonsTest.addOnMeter("张伟", "50");
        click(screen, R.id.measureButton);
        // This is 5430 ms, the same total as the two waits of the measuring case, which brings the
        // run to 测量完成.
        idleFor(1000 + 1200 + 180 + 450 + 2600);
        assertEquals("测量完成", text(screen, R.id.statusText));
        return screen;
    }

    /** A picked person's measurement is kept: the meter's history lists it under its own type only. */
    @Test
    public void aMeasurementIsListedInTheHistoryUnderItsType() {
        devices();
        BloodPressureActivity screen = measuredForANewPerson();

        // On this screen, the tongueRetakeText view is the one that opens the person's health
        // history.
        click(screen, R.id.tongueRetakeText);
        com.pelverex.ai.HealthHistoryActivity history = follow(screen, com.pelverex.ai.HealthHistoryActivity.class);
        assertTrue(((TextView) history.findViewById(R.id.tv_title)).getText().toString().startsWith("张伟"));
        assertEquals("血压 1", ((TextView) history.findViewById(R.id.tv_blood_pressure_count)).getText().toString());
        // The blood pressure count opens its records, and the blood sugar count then shows the
        // empty view. This shows the one measurement was stored under blood pressure only.
        click(history, R.id.tv_blood_pressure_count);
        String listed = shownTexts(history.findViewById(R.id.rv_records)).toString();
        assertTrue(listed, listed.contains("血压") && listed.contains("收缩压: 118 mmHg"));
        click(history, R.id.tv_blood_sugar_count);
        assertEquals(android.view.View.VISIBLE, history.findViewById(R.id.tv_empty).getVisibility());
    }

    /** On the diagnosis screen a reading's reference range names the reading's unit. */
    @Test
    public void theDiagnosisGivesTheReferenceRangeInTheReadingsUnit() throws Exception {
        devices();
        online();
        BloodPressureActivity screen = measuredForANewPerson();

        // The settings button opens an AlertDialog whose negative button, once the looper idles,
        // starts the diagnosis screen.
        click(screen, R.id.settingsButton);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        com.pelverex.ai.AiDiagnosisActivity diagnosis = follow(screen, com.pelverex.ai.AiDiagnosisActivity.class);
        HealthMetersTest.awaitAdvice(diagnosis);
        String shown = texts(diagnosis.findViewById(R.id.report_container), new java.util.ArrayList<>()).toString();
        assertTrue(shown, shown.contains("参考范围：90 ~ 140 mmHg"));
    }

    @Test
    public void aMeasuringErrorOfTheCuffIsExplained() {
        devices();
        // The error code is set on the cuff before the tap, so this run ends in it and the status
        // must show the message the screen gives for that code.
        Devices.bloodPressureCuff.error = 4;
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        idleFor(1000 + 1200 + 180 + 450 + 2600);
        assertEquals("测量失败：袖带过松或漏气", text(screen, R.id.statusText));
        // After a failure the state label falls back to 待测量, so a new measurement can start.
        assertEquals("待测量", text(screen, R.id.stateLabel));
    }

    /** Before any advice the placeholder shows, and 复制建议 and 分享建议 have nothing to copy or share. */
    @Test
    public void beforeAnyAdviceCopyAndShareHaveNothingToGiveOut() {
        BloodPressureActivity screen = openMeterScreen();
        assertTrue(text(screen, R.id.adviceBody).startsWith("暂无AI问诊结果"));
        // The historyButton copies the advice and the aboutButton shares it, as the advice case
        // shows. With no advice, each gives a toast, the clipboard stays empty and no chooser is
        // started.
        click(screen, R.id.historyButton);
        assertTrue(ShadowToast.showedToast("暂无可复制内容"));
        assertFalse(app().getSystemService(android.content.ClipboardManager.class).hasPrimaryClip());
        click(screen, R.id.aboutButton);
        assertTrue(ShadowToast.showedToast("暂无可分享内容"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    /**
     * The advice on a measured pressure, for a picked person with the tongue photo skipped: shown
     * on the diagnosis screen and kept by the meter's screen, which reads it aloud, copies and
     * shares it.
     */
    @Test
    public void theAdviceOnAMeasurementIsShownReadCopiedAndShared() throws Exception {
        devices();
        online();
        java.util.List<com.pelverex.ai.model.TestPerson> persons = new java.util.ArrayList<>();
        // One person is stored as Gson JSON under person_list in test_person_prefs. commit writes
        // it before the meter's screen opens.
        persons.add(new com.pelverex.ai.model.TestPerson("p1", "张三", System.currentTimeMillis(), "男", 45, 172, 70));
        app().getSharedPreferences("test_person_prefs", Context.MODE_PRIVATE).edit()
                .putString("person_list", new com.google.gson.Gson().toJson(persons)).commit();
        BloodPressureActivity screen = openMeterScreen();
        click(screen, R.id.measureButton);
        idleFor(1000 + 1200 + 180 + 450 + 2600);
        assertEquals("测量完成", text(screen, R.id.statusText));

        // The advice text opens a list of the stored persons, and item 0 is the only one, 张三.
        click(screen, R.id.adviceText);
        android.widget.ListView names = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        names.performItemClick(null, 0, 0);
        idle();
        // Once a person is picked, the settings button reads 获取 AI 建议.
        assertEquals("获取 AI 建议", text(screen, R.id.settingsButton));
        click(screen, R.id.settingsButton);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        String advice = HealthMetersTest.awaitAdvice(follow(screen, com.pelverex.ai.AiDiagnosisActivity.class));
        assertTrue(advice, advice.contains("收缩压 118mmHg") && advice.contains("脉搏 72"));
        // The advice reaches the meter's screen after the diagnosis screen has it, so the body is
        // polled for up to 5 s.
        await(() -> text(screen, R.id.adviceBody).contains("收缩压 118mmHg"), 5000);

        click(screen, R.id.historyButton);
        android.content.ClipboardManager clipboard = app().getSystemService(android.content.ClipboardManager.class);
        // Both copy and share must give out exactly the screen's currentAdvice field.
        assertEquals(screen.currentAdvice, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(screen, R.id.aboutButton);
        android.content.Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(screen.currentAdvice, share.getStringExtra(android.content.Intent.EXTRA_TEXT));

        // the system speech engine, with Chinese installed, is ready; voice off and on again reads the advice
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINESE);
        // The shadow's init listener is called with SUCCESS by hand, so the helper's engine counts
        // as ready before the voice toggle is tapped.
        shadowOf(screen.aiHelper.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        click(screen, R.id.voiceToggleButton);
        click(screen, R.id.voiceToggleButton);
        // String.valueOf turns a missing utterance into "null", so the assertion fails with a
        // readable message rather than a NullPointerException.
        String spoken = String.valueOf(shadowOf(screen.aiHelper.tts).getLastSpokenText());
        assertTrue(spoken, spoken.contains("收缩压 118"));
    }
}
