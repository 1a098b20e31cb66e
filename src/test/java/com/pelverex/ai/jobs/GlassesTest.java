/*
 * Robolectric tests of the glasses' main screen and the screens it opens, driven against
 * Devices.glasses. The glasses can send frames, recordings, files and Wi-Fi access point requests.
 * Most tests start with connectedGlassesScreen, which writes placeholder speech model files, opens
 * the screen and waits for the write characteristic. They then move the screen with menu and
 * tapPopupRow, or with clicks, and poll with runUntil. runUntil advances the looper and also
 * yields real time to worker threads. The album tests join the glasses' access point by calling
 * onAvailable on the app's WifiNetworkCallback, which they find through apRequest.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import android.widget.TextView;

import com.pelverex.ai.AlbumActivity;
import com.pelverex.ai.AudioActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.Glass2Activity;
import com.pelverex.ai.ImageRecognitionActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.VideoActivity;
import com.pelverex.ai.VideoRecordActivity;
import com.pelverex.ai.VoiceCommandActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.service.VoiceWakeForegroundService;

import app.audio.ui.BleAudioFragment;
import app.audio.ui.FileFragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import standin.devices.Devices;
import standin.devices.Glasses;
import standin.devices.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The glasses added from the connect screen, the "AI眼镜" tile and the glasses' main screen, with
 * the glasses' stand-in (stubs/devices) for its jobs.
 */
public class GlassesTest extends JobTest {
    /**
     * Set by connectedGlassesScreen, so tests read it only after calling that method.
     */
    private Glasses glasses;

    @Test
    public void glassesAddedOnTheConnectScreenOpenTheirScreenWhoseActionBarMenuWorksAndTheTileReopensIt() throws Exception {
        MainActivity main = connectedGlassesScreen();
        assertEquals("glasses", main.getIntent().getStringExtra("DEVICE_TYPE"));
        assertEquals("glasses", ((App) app()).getDeviceType());
        // The view's text is filled in asynchronously, so the test waits for it to be non-empty
        // before comparing it.
        runUntil(() -> ((TextView) main.findViewById(2131363354)).getText().length() > 0, 5000);
        assertEquals("电量: 80%", ((TextView) main.findViewById(2131363354)).getText().toString());
        assertEquals("ZH-R7", ((TextView) main.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("已连接", ((TextView) main.findViewById(R.id.tv_classic_bt_state)).getText().toString());

        // the action bar's menu: 设置 opens its list with 操作说明
        menu(main, "设置");
        tapPopupRow("操作说明");
        // 拍照识别: the glasses shoot and send the photo, which is kept for recognition
        File images = new File(app().getFilesDir(), "images");
        menu(main, "拍照识别");
        runUntil(() -> images.list() != null && images.list().length == 1, 10000);
        // A frame whose received record starts with 0906 is expected to have reached the glasses
        // for the photo request.
        assertTrue(glasses.received.stream().anyMatch(r -> r.startsWith("0906:")));
        // 重新连接: back to the launcher, whose glasses tile opens the connected glasses' screen
        menu(main, "重新连接");
        assertTrue(main.isFinishing());
        DeviceSelectActivity launcher = follow(main, DeviceSelectActivity.class);
        click(launcher, R.id.btn_ai_glasses);
        // The tile is expected to start MainActivity straight away for the glasses that are
        // already connected, and to finish the launcher.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("glasses", next.getStringExtra("DEVICE_TYPE"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withTheGlassesSwitchedOffAGatedFeatureAsksToConnectAndTheVoiceModuleStillOpens() throws Exception {
        MainActivity main = connectedGlassesScreen();
        glasses.dropConnection();
        // Idling lets the screen handle the dropped connection before the gated feature is tapped.
        idle();
        // A feature behind the connection gate: the gate's dialog, no screen.
        click(main, R.id.layout_dialogue_translation);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate != null && gate.isShowing());
        assertEquals("智能眼镜未连接", ((TextView) gate.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        gate.dismiss();

        // The voice-command module is not gated: it lists the glasses' commands.
        tapOn(main, "语音指令");
        VoiceCommandActivity commands = follow(main, VoiceCommandActivity.class);
        assertEquals("glasses", commands.getIntent().getStringExtra("extra_product"));
        String page = shadowOf((WebView) commands.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("AI智享眼镜") && page.contains("小跃小跃，拍照"));

        tapOn(main, "返回");
        follow(main, DeviceSelectActivity.class);
    }

    @Test
    public void glassesTileWithASecondGenerationPairOpensItsOwnScreen() {
        DeviceSelectActivity launcher = launcher();
        App app = (App) app();
        app.setSelectedBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"));
        // Equipment kind 2 makes the same tile start Glass2Activity instead of MainActivity.
        app.setEquipmentKind(2);
        click(launcher, R.id.btn_ai_glasses);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Glass2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Lets the app's clock run on in steps of 100 ms (its command queue and timers) until the
     * condition holds, with a moment of real time a step for its worker threads.
     */
    private static void runUntil(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        // Each step advances 100 ms and sleeps 5 ms of real time. With ms = 5000 the condition is
        // checked at t = 0, 100, …, 4900 (50 steps), and the assertion fails at t = 5000.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            assertTrue("timed out", t < ms);
            idleFor(100);
            Thread.sleep(5);
        }
    }

    /**
     * The glasses' screen opened from the connect screen (JobTest.glassesScreen), with the speech
     * model in place (nothing to download).
     */
    private MainActivity connectedGlassesScreen() throws Exception {
        File modelDir = new File(app().getFilesDir(), "sherpa-model");
        // mkdirs returns false when the directory already exists, so an existing directory is also
        // accepted.
        assertTrue(modelDir.mkdirs() || modelDir.isDirectory());
        for (String name : new String[] {"encoder-epoch-99-avg-1.int8.onnx", "decoder-epoch-99-avg-1.onnx",
                "joiner-epoch-99-avg-1.int8.onnx", "tokens.txt"}) {
            // Each model file holds a single byte, so the files are present without holding a real
            // model.
            Files.write(new File(modelDir, name).toPath(), new byte[] {1});
        }
        MainActivity main = glassesScreen();
        glasses = Devices.glasses;
        // Tests that send to the glasses need the write characteristic to be set first, so this
        // waits up to 5 s for it.
        runUntil(() -> App.getInstance().getWriteCharacteristic() != null, 5000);
        return main;
    }

    /** Opens the action bar's overflow menu and taps its item with this word. */
    private static void menu(MainActivity main, String word) {
        ActionMenuView bar = find(main.getWindow().getDecorView(), ActionMenuView.class);
        // The overflow button is taken to be the last child of the action bar's ActionMenuView.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
        tapPopupRow(word);
    }

    /** Taps the row with this word in the popup list shown last (a menu's popup window). */
    private static void tapPopupRow(String word) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        // The last root view name is taken to be the most recently added window, which is the
        // popup that was just opened.
        ListView list = find(windows.getRootView(roots[roots.length - 1]), ListView.class);
        for (int row = 0; row < list.getChildCount(); row++) {
            // A row matches when any text collected under it equals the word.
            if (texts(list.getChildAt(row), new ArrayList<>()).contains(word)) {
                list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
                idle();
                return;
            }
        }
        // On a miss, the failure message lists every text in the popup so the available items can
        // be seen.
        throw new AssertionError(word + " not in " + texts(list, new ArrayList<>()));
    }

    /** The first view of the type under the root. */
    private static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first and checks the root before its children. It returns null when
        // no view of the type exists.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aRawHexCommandPickedOnTheCharacteristicListReachesTheGlassesAndAMalformedOneIsRefused() throws Exception {
        MainActivity main = connectedGlassesScreen();
        // the screen's own device list: the action bar's 搜索, then 搜索设备
        menu(main, "搜索");
        tapPopupRow("搜索设备");
        glasses.advertiseToEmptyFilterScans();
        idle();
        AlertDialog scan = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = scan.getListView();
        int row = 0;
        while (!devices.getAdapter().getItem(row).toString().contains("ZH-R7")) row++;
        devices.performItemClick(null, row, row);
        // The scan dialog is replaced once the connection proceeds, so the test waits for a
        // different latest dialog.
        runUntil(() -> ShadowDialog.getLatestDialog() != scan, 5000);
        // while the user reads the list, the screen queries the reconnected glasses (info, battery)
        idleFor(3000);
        AlertDialog characteristics = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(characteristics.getWindow().getDecorView(), ListView.class);
        // the write characteristic's row (the services come in no fixed order)
        int write = 0;
        while (!String.valueOf(list.getAdapter().getItem(write)).contains(Glasses.WRITE.toString())) write++;
        assertEquals("  ➤ 特征: " + Glasses.WRITE + " [WWNR]", list.getAdapter().getItem(write));
        list.performItemClick(null, write, write);
        idle();

        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = find(input.getWindow().getDecorView(), EditText.class);
        int writes = glasses.written.size();
        // The last token has only one hex digit, so the string is malformed and the write count
        // must not change.
        hex.setText("A5 06 00 01 01 01 3");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1000);
        assertEquals("a malformed hex string went out", writes, glasses.written.size());

        // The battery value is changed before the raw frame is sent, so the text can only change
        // to 55% if the frame reaches the glasses and their reply is handled.
        glasses.battery = 55;
        list.performItemClick(null, write, write);
        idle();
        input = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder frame = new StringBuilder();
        // This produces upper-case two-digit hex separated by spaces, and the trailing space is
        // trimmed before the text is entered.
        for (byte b : Glasses.frame(0x0101, 1, 0x42, new byte[0])) frame.append(String.format("%02X ", b));
        find(input.getWindow().getDecorView(), EditText.class).setText(frame.toString().trim());
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> ((TextView) main.findViewById(2131363354)).getText().toString().equals("电量: 55%"), 3000);
        // The frame's 0x42 shows as 66 in the middle field of the received record.
        assertEquals("0101:66:", glasses.received.get(glasses.received.size() - 1));
    }

    @Test
    public void theScreensVoiceDialogAndWifiPacketsReachTheGlassesInOrderAndOutOfRangeCodesSendNothing() throws Exception {
        MainActivity main = connectedGlassesScreen();
        runUntil(() -> ((TextView) main.findViewById(2131363354)).getText().length() > 0, 5000);
        int before = glasses.received.size();
        main.sendAiRealTimeVoiceDialogEvent(2);
        main.sendAiRealTimeVoiceDialogPrompt(3);
        main.sendBleAudioControl(6);
        main.sendAiRealTimeVoiceDialogEvent(1);
        main.sendAiRealTimeVoiceDialogPrompt(2);
        main.sendSetWifiPassword("ab密");
        // The calls with 2, 3 and 6 are expected to send nothing, so the only three frames are
        // event 1, prompt 2 and the Wi-Fi password.
        runUntil(() -> glasses.received.size() >= before + 3, 3000);
        String[] event = glasses.received.get(before).split(":", -1);
        String[] prompt = glasses.received.get(before + 1).split(":", -1);
        assertEquals("0805", event[0]);
        assertEquals("01", event[2]);
        assertEquals("0806", prompt[0]);
        assertEquals("02", prompt[2]);
        // The prompt's sequence number follows the event's modulo 256. For example, an event
        // numbered 255 must be followed by a prompt numbered 0.
        assertEquals((Integer.parseInt(event[1]) + 1) % 256, Integer.parseInt(prompt[1]));
        assertEquals("0902", glasses.received.get(before + 2).split(":")[0]);
        assertEquals("ab密", glasses.wifiPassword);
        assertEquals(before + 3, glasses.received.size());
    }

    @Test
    public void videoRecordingStartsAndStopsOnTheGlassesAndAntiShakeSwitches() throws Exception {
        MainActivity main = connectedGlassesScreen();
        int videos = countOf(".mp4");
        tapOn(main, "录像");
        VideoRecordActivity record = follow(main, VideoRecordActivity.class);
        assertEquals("设备已连接", record.statusText.getText().toString());
        tapOn(record, "开始录像");
        runUntil(() -> glasses.recordingVideo, 3000);
        assertEquals("录像已开始", record.infoText.getText().toString());
        assertFalse(record.startButton.isEnabled());
        // The glasses record for two seconds of looper time before the stop is tapped.
        idleFor(2000);
        tapOn(record, "停止录像");
        runUntil(() -> !glasses.recordingVideo, 3000);
        assertEquals("录像已停止", record.infoText.getText().toString());
        assertTrue(record.startButton.isEnabled());
        // Stopping is expected to add exactly one .mp4 file to the glasses' storage.
        assertEquals(videos + 1, countOf(".mp4"));

        record.recordSwitch.setChecked(true);
        runUntil(() -> glasses.antiShake, 3000);
        assertEquals("已开启防抖", ShadowToast.getTextOfLatestToast());
        record.recordSwitch.setChecked(false);
        runUntil(() -> !glasses.antiShake, 3000);
        assertEquals("已关闭防抖", ShadowToast.getTextOfLatestToast());
        tapOn(record, "返回");
        assertTrue(record.isFinishing());
    }

    /**
     * Counts the names in Glasses.storage() that end with the extension, for example ".jpg" or
     * ".mp4".
     */
    private static int countOf(String extension) {
        int n = 0;
        for (String name : Glasses.storage().names()) if (name.endsWith(extension)) n++;
        return n;
    }

    @Test
    public void audioRecordedFromTheGlassesMicrophoneIsDecodedListedPlayedAndDeleted() throws Exception {
        MainActivity main = connectedGlassesScreen();
        click(main, 2131361943);
        AudioActivity audio = follow(main, AudioActivity.class);
        BleAudioFragment fragment = (BleAudioFragment) audio.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int before = fragment.audioFiles.size();
        click(audio, R.id.start_button);
        // Recording is stopped only after at least 8000 samples have been decoded, and the listed
        // row is then expected to show 1.0秒.
        runUntil(() -> fragment.totalDecodedSamples >= 8000, 5000);
        click(audio, R.id.stop_button);
        runUntil(() -> fragment.audioFiles.size() == before + 1 && !glasses.audioOn, 3000);
        List<String> rows = shownTexts(fragment.audioList);
        assertTrue(rows.toString(), rows.toString().contains("1.0秒"));

        RecyclerView.ViewHolder row = fragment.audioList.findViewHolderForAdapterPosition(0);
        // The view with the id ai_summarize_button is expected to start playback, which the test
        // checks through currentFilePath.
        row.itemView.findViewById(R.id.ai_summarize_button).performClick();
        idle();
        String played = fragment.currentFilePath;
        assertTrue("playback failed", played != null && played.endsWith(".wav"));

        shownTexts(fragment.audioList);
        fragment.audioList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more_button).performClick(); // 删除
        idle();
        // Deleting is expected to remove the played file from disk and its row from the list,
        // leaving the count where it began.
        assertFalse(new File(played).exists());
        assertEquals(before, fragment.audioFiles.size());
        assertFalse(shownTexts(fragment.audioList).toString().contains("1.0秒"));
    }

    /** A glasses recording summarized: transcribed and summarized by the AI, then its mind map drawn as an image. */
    @Test
    public void aGlassesRecordingIsSummarizedAndItsMindMapShown() throws Exception {
        online();
        MainActivity main = connectedGlassesScreen();
        click(main, 2131361943);
        AudioActivity audio = follow(main, AudioActivity.class);
        BleAudioFragment fragment = (BleAudioFragment) audio.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int before = fragment.audioFiles.size();
        click(audio, R.id.start_button);
        glasses.hear(2000);
        // The recording is stopped after 24 000 decoded samples, three times the threshold of the
        // plain recording test.
        runUntil(() -> fragment.totalDecodedSamples >= 8000 * 3, 10000);
        click(audio, R.id.stop_button);
        runUntil(() -> fragment.audioFiles.size() == before + 1, 3000);
        shownTexts(fragment.audioList);
        int skip = requestLog().size();
        fragment.audioList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play_button).performClick(); // AI总结
        // The tap uploads the file, whose answer submits it; the submit's answer reaches the
        // fragment on the main thread: while that does not run, no result query follows it.
        for (int t = 0; logged(skip, "/api/task/submit").isEmpty(); t += 20) {
            assertTrue("no submit", t < 10000);
            Thread.sleep(20);
        }
        Thread.sleep(500);
        // After half a second of real time there is still no result query, because the main thread
        // has not run.
        assertEquals(List.of(), logged(skip, "combined-result"));
        // Idling the looper now lets the submit's answer through, and the summary dialog appears
        // once the result arrives.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_summary_content) != null, 20000);
        Dialog summary = ShadowDialog.getLatestDialog();
        TextView content = summary.findViewById(R.id.tv_summary_content);
        assertTrue(content.getText().toString(), content.getText().toString().contains("智能章节"));

        summary.findViewById(R.id.tab_mindmap).performClick();
        android.widget.ImageView map = summary.findViewById(R.id.iv_mind_map);
        runUntil(() -> map.getVisibility() == View.VISIBLE, 10000);
        assertTrue(map.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void theLiveViewJoinsTheGlassesAccessPointOpensAndTheMissingStreamReachesTheScreensErrorPath() throws Exception {
        MainActivity main = connectedGlassesScreen();
        shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        tapOn(main, "直播");
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        // The app registers its Wi-Fi callback only after it asks the glasses to open their access
        // point, so this waits up to 20 s for the registration.
        runUntil(() -> apRequest(network) != null, 20000);
        // the preview went on before the join; the phone joins the access point and gets an address there
        assertTrue(glasses.apOn && glasses.received.stream().anyMatch(r -> r.startsWith("090A:") && r.endsWith(":01")));
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setInetAddress(java.net.InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 96, 2}));
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(joined);
        apRequest(network).onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(7));
        // VideoPreparationManager's ready flag must be set before VideoActivity is expected to
        // start.
        runUntil(() -> VideoPreparationManager.getInstance().ready.get(), 10000);
        idle();
        VideoActivity video = follow(main, VideoActivity.class);
        // no stream is served at the glasses' address: LibVLC's error reaches the screen's own recovery, which gives up
        TextView status = video.findViewById(R.id.tv_device_status);
        runUntil(() -> "视频画面恢复失败，请重试".contentEquals(status.getText()) && status.getVisibility() == View.VISIBLE, 30000);
        assertFalse(video.isFinishing());
    }

    @Test
    public void theCloudSpeechSwitchActivatesTheServiceWhoseMissingSpeechSdkReachesItsErrorPath() throws Exception {
        MainActivity main = connectedGlassesScreen();
        // the phone is online (through the stand-in server)
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network is marked as having internet and as validated, so the switch takes
        // its online path.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        main.findViewById(R.id.btn_azure_manual_activate).performClick();
        assertEquals("已开启", ((TextView) main.findViewById(R.id.tv_azure_manual_status)).getText().toString());
        Intent start;
        do {
            start = shadowOf((android.app.Application) app()).getNextStartedService();
        } while (start != null && !"com.pelverex.ai.action.voice.AZURE_MANUAL_ACTIVATE".equals(start.getAction()));
        assertTrue("no activation sent to the service", start != null);
        // the system starts the service
        Robolectric.buildService(VoiceWakeForegroundService.class, start).create().startCommand(0, 1);
        idleFor(1000);
        // the speech SDK's native part can't load: the engine stays off and the service reports the error
        assertFalse(VoiceWakeForegroundService.sSharedRecognizer.azureEngine.running.get());
        String shown = App.getInstance().getDraggableComponent().statusText.getText().toString();
        assertTrue(shown, shown.startsWith("识别错误: 启动识别失败"));
    }

    /** A glasses photo, fetched over Bluetooth and saved, then described by the image service and read aloud. */
    @Test
    public void imageRecognitionFetchesTheGlassesPhotoDescribesItAndReadsItAloud() throws Exception {
        MainActivity main = connectedGlassesScreen();
        runUntil(() -> ((TextView) main.findViewById(2131363354)).getText().length() > 0, 5000);
        File images = new File(app().getFilesDir(), "images");
        click(main, 2131362012);
        runUntil(() -> images.list() != null && images.list().length == 1, 10000);
        byte[] saved = Files.readAllBytes(new File(images, images.list()[0]).toPath());
        java.util.List<String> names = Glasses.storage().names();
        // The saved image must match, byte for byte, the newest file in the glasses' storage.
        assertArrayEquals(Glasses.storage().file(names.get(names.size() - 1)), saved);
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000);
        ImageRecognitionActivity screen = follow(main, ImageRecognitionActivity.class);
        // the system speech engine reports that it is ready, as Android's does once bound
        shadowOf(screen.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        runUntil(() -> screen.statusText.getText().toString().startsWith("识别完成"), 20000);
        assertTrue(screen.statusText.getText().toString(), screen.statusText.getText().toString().contains("320×240 的 JPEG 图片"));
        String spoken = String.valueOf(shadowOf(screen.tts).getLastSpokenText());
        assertTrue(spoken, spoken.contains("320×240 的 JPEG 图片"));
    }

    @Test
    public void aPhotoTakenOnTheHomeScreenIsShotByTheGlassesAndOfferedForImportInTheAlbum() throws Exception {
        MainActivity main = connectedGlassesScreen();
        int photos = countOf(".jpg");
        click(main, 2131362032);
        // The toast appears at once, and the .jpg count rises by one only when the shot arrives.
        assertEquals("正在拍照，请稍候...", ShadowToast.getTextOfLatestToast());
        runUntil(() -> countOf(".jpg") == photos + 1, 3000);
        tapOn(main, "相册");
        AlbumActivity album = follow(main, AlbumActivity.class);
        runUntil(() -> ((TextView) album.findViewById(R.id.emptyHint)).getText().length() > 0, 5000);
        assertEquals("1项照片、视频和录音可导入手机", ((TextView) album.findViewById(R.id.emptyHint)).getText().toString());
    }

    /** The album from the glasses' screen, with a photo taken first so there is a file to import. */
    private AlbumActivity albumWithAPhoto(MainActivity main) throws Exception {
        click(main, 2131362032);
        // The album is opened only after the 0D01 frame has reached the glasses.
        runUntil(() -> glasses.received.stream().anyMatch(r -> r.startsWith("0D01:")), 3000);
        click(main, R.id.layout_save);
        AlbumActivity album = follow(main, AlbumActivity.class);
        // The album's pending count must be positive, or the import and refresh buttons would have
        // no file to act on.
        runUntil(() -> album.pendingCount > 0, 5000);
        return album;
    }

    @Test
    public void importingJoinsTheGlassesAccessPointAndMovesTheirFilesToThePhone() throws Exception {
        MainActivity main = connectedGlassesScreen();
        AlbumActivity album = albumWithAPhoto(main);
        // The contents are copied before importing, because the import removes the files from the
        // glasses.
        java.util.Map<String, byte[]> held = new java.util.HashMap<>();
        for (String name : Glasses.storage().names()) held.put(name, Glasses.storage().file(name));
        FileFragment files = imported(album);
        // moved to the phone: listed, kept in the app's storage, gone from the glasses
        for (String name : held.keySet()) {
            // Imported files land under the app's videos directory with their names unchanged.
            assertArrayEquals(held.get(name), Files.readAllBytes(new File(new File(app().getFilesDir(), "videos"), name).toPath()));
        }
        assertTrue(Glasses.storage().names().isEmpty());
    }

    @Test
    public void theAlbumsFiltersShowOnlyTheirTypeOfFile() throws Exception {
        MainActivity main = connectedGlassesScreen();
        Glasses.storage().saveVideo(2000);
        Glasses.storage().saveRecording(new short[800]);
        AlbumActivity album = albumWithAPhoto(main);
        List<String> names = new ArrayList<>(Glasses.storage().names());
        FileFragment files = imported(album);
        // The empty suffix matches every name, so the 全部 filter must show every file.
        for (String[] filter : new String[][] {{"图片", ".jpg"}, {"视频", ".mp4"}, {"录音", ".wav"}, {"全部", ""}}) {
            tapOn(album, filter[0]);
            for (String name : names) {
                // For each filter, a file must be shown exactly when its name ends with that
                // filter's suffix.
                assertEquals(filter[0] + ": " + name, name.endsWith(filter[1]), shownTexts(files.recyclerView).contains(name));
            }
        }
    }

    @Test
    public void refreshingTheAlbumJoinsTheGlassesAccessPointAndListsTheirFilesLeavingThemOnTheGlasses() throws Exception {
        MainActivity main = connectedGlassesScreen();
        AlbumActivity album = albumWithAPhoto(main);
        List<String> names = new ArrayList<>(Glasses.storage().names());
        // the album's refresh (its listener on btnParse, which the album keeps hidden)
        FileFragment files = joined(album, R.id.btnParse);
        runUntil(() -> shownTexts(files.recyclerView).containsAll(names), 15000);
        // This gives two more seconds of looper time, with real sleeps, so a deletion that was
        // going to happen would have happened before the check.
        for (int i = 0; i < 20; i++) {
            idleFor(100);
            Thread.sleep(25);
        }
        assertEquals(names, Glasses.storage().names());
        // A refresh only lists the files and does not copy the first one to the phone.
        assertFalse(new File(new File(app().getFilesDir(), "videos"), names.get(0)).exists());
    }

    /** The album's import: the glasses' access point joined (as the system would), their files listed. */
    private FileFragment imported(AlbumActivity album) throws Exception {
        FileFragment files = joined(album, R.id.btnPrintDocs);
        List<String> names = Glasses.storage().names();
        // The import is complete only when every file is shown and the glasses' storage is empty.
        runUntil(() -> shownTexts(files.recyclerView).containsAll(names) && Glasses.storage().names().isEmpty(), 15000);
        return files;
    }

    /** Taps the album's button, whose reconnect joins the glasses' access point as the system would. */
    private FileFragment joined(AlbumActivity album, int button) throws Exception {
        // The permission is granted before the click, so the album's reconnect makes its network
        // request.
        shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        click(album, button);
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        runUntil(() -> apRequest(network) != null, 10000);
        // Calling onAvailable on the app's own callback stands for the system reporting the joined
        // network.
        apRequest(network).onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(7));
        return (FileFragment) album.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the file's thumbnail in the album's grid. */
    private static void tap(FileFragment files, String name) {
        int row = 0;
        while (!files.fileItems.get(row).name.equals(name)) row++;
        files.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(2131362615).performClick();
    }

    @Test
    public void aVideoFromTheGlassesPlaysInThePreviewAndIsSavedToTheGallery() throws Exception {
        MainActivity main = connectedGlassesScreen();
        String video = Glasses.storage().saveVideo(2000);
        byte[] recorded = Glasses.storage().file(video);
        FileFragment files = imported(albumWithAPhoto(main));
        tap(files, video);
        runUntil(() -> files.previewDialog != null && files.previewDialog.isShowing(), 5000);
        String playing = files.previewPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(playing, playing.endsWith(video));
        // The previewed URI must point to a local copy whose bytes equal the recording on the
        // glasses.
        assertArrayEquals(recorded, Files.readAllBytes(new File(android.net.Uri.parse(playing).getPath()).toPath()));

        // the phone's gallery
        MediaStoreProvider gallery = Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        files.previewDialog.findViewById(R.id.btn_save).performClick();
        // The save is complete only when the single row has IS_PENDING cleared to 0.
        runUntil(() -> gallery.rows.size() == 1 && gallery.rows.get(0).getAsInteger(android.provider.MediaStore.Video.Media.IS_PENDING) == 0, 5000);
        assertEquals("video/mp4", gallery.rows.get(0).getAsString(android.provider.MediaStore.Video.Media.MIME_TYPE));
        // The row is read back by appending id 1, the only row inserted.
        assertArrayEquals(recorded, Files.readAllBytes(gallery.file(android.content.ContentUris.withAppendedId(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)).toPath()));
    }

    /** The callback of the app's request for the glasses' Wi-Fi network, once made. */
    private static ConnectivityManager.NetworkCallback apRequest(ConnectivityManager network) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            // This returns the first callback that is a WifiNetworkCallback. It returns null until
            // the app has made its request.
            if (callback instanceof com.pelverex.ai.WifiNetworkCallback) return callback;
        }
        return null;
    }

    @Test
    public void theAlbumsDiagnosticPanelShowsTheGlassesDiskCapacity() throws Exception {
        MainActivity main = connectedGlassesScreen();
        AlbumActivity album = albumWithAPhoto(main);
        // Clicking the fragment container opens the diagnostic dialog, whose first button is
        // expected to make the capacity appear in the log.
        album.findViewById(R.id.fragment_container).performClick();
        android.app.AlertDialog dialog = album.diagnosticDialog;
        find(dialog.getWindow().getDecorView(), android.widget.Button.class).performClick();
        runUntil(() -> String.valueOf(album.logView.getText()).contains("总=32.00 GB"), 5000);
    }
}
