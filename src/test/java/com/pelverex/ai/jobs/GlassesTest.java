package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.Glass2Activity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.VoiceCommandActivity;
import com.pelverex.ai.service.App;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The "AI眼镜" tile and the glasses' main screen. */
public class GlassesTest extends JobTest {

    /** The glasses' own address (MainActivity's fallback); a request to it is recorded and sent to a closed port. */
    private static final String GLASSES_HOST = "192.168.96.1";
    private final List<URI> glassesRequests = new CopyOnWriteArrayList<>();
    private ProxySelector previousSelector;

    @Before
    public void guardGlassesAddress() {
        previousSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!GLASSES_HOST.equals(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
                glassesRequests.add(uri);
                Proxy.Type type = "socket".equals(uri.getScheme()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                return Collections.singletonList(new Proxy(type, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restoreSelector() {
        ProxySelector.setDefault(previousSelector);
        assertTrue("the glasses' fixed address was called: " + glassesRequests, glassesRequests.isEmpty());
    }

    @Test
    public void glassesTileWithASelectedDeviceOpensTheGlassesScreenWhoseFeaturesWork() throws Exception {
        DeviceSelectActivity launcher = launcher();
        App app = (App) app();
        app.setSelectedBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        click(launcher, R.id.btn_ai_glasses);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("glasses", next.getStringExtra("DEVICE_TYPE"));
        assertEquals("glasses", app.getDeviceType());
        assertTrue(launcher.isFinishing());

        MainActivity main = openGlassesScreen(next);
        assertNull("a model download dialog opened", ShadowDialog.getLatestDialog());

        // A feature behind the connection gate: no glasses connected -> the gate's dialog, no screen.
        click(main, R.id.layout_dialogue_translation);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate != null && gate.isShowing());
        assertEquals("智能眼镜未连接", ((TextView) gate.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        gate.dismiss();

        // The voice-command module is not gated: it lists the glasses' commands.
        click(main, R.id.layout_module);
        VoiceCommandActivity commands = follow(main, VoiceCommandActivity.class);
        assertEquals("glasses", commands.getIntent().getStringExtra("extra_product"));
        String page = shadowOf((WebView) commands.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("AI智享眼镜") && page.contains("小跃小跃，拍照"));
    }

    @Test
    public void glassesTileWithASecondGenerationPairOpensItsOwnScreen() {
        DeviceSelectActivity launcher = launcher();
        App app = (App) app();
        app.setSelectedBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"));
        app.setEquipmentKind(2);
        click(launcher, R.id.btn_ai_glasses);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Glass2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void glassesTileWithoutASelectedDeviceOpensTheConnectScreen() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_ai_glasses);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        assertFalse(connect.getIntent().getBooleanExtra("open_scan", false));
        assertEquals("我的设备", ((TextView) connect.findViewById(R.id.health_detector_tongue_card)).getText().toString());
        assertFalse(launcher.isFinishing());
    }

    /**
     * Builds MainActivity as Android would, with the speech model in place (nothing to download)
     * and the glasses' Wi-Fi API pointed at localhost right after onCreate, as the app does when
     * the glasses report it over BLE.
     */
    private MainActivity openGlassesScreen(Intent intent) throws IOException {
        File modelDir = new File(app().getFilesDir(), "sherpa-model");
        assertTrue(modelDir.mkdirs() || modelDir.isDirectory());
        for (String name : new String[] {"encoder-epoch-99-avg-1.int8.onnx", "decoder-epoch-99-avg-1.onnx",
                "joiner-epoch-99-avg-1.int8.onnx", "tokens.txt"}) {
            Files.write(new File(modelDir, name).toPath(), new byte[] {1});
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity.setLatestWifiOperationApi(controller.get(), "http://localhost:1/api/glass/file-list");
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }
}
