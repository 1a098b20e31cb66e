package com.pelverex.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.HexUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

/**
 * The glasses' BLE request packets built by MainActivity: 0xA5, little-endian length (the bytes
 * between the length field and the checksum), command, type 1, sequence, data length, data, and a
 * checksum over everything before it. Range checks reject a request before it draws a sequence
 * number. The queue is held (a send "in progress") so the queued packets can be read.
 */
@RunWith(AppRunner.class)
public class MainActivityPacketTest {

    private ProxySelector previousSelector;
    private MainActivity main;
    private Queue<BleCommand> queue;

    @Before
    public void openGlassesScreenWithALink() throws Exception {
        previousSelector = ProxySelector.getDefault();
        // The glasses' own address must never be called: every proxied request goes to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                Proxy.Type type = "socket".equals(uri.getScheme()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                return Collections.singletonList(new Proxy(type, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        File modelDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sherpa-model");
        assertTrue(modelDir.mkdirs() || modelDir.isDirectory());
        for (String name : new String[] {"encoder-epoch-99-avg-1.int8.onnx", "decoder-epoch-99-avg-1.onnx",
                "joiner-epoch-99-avg-1.int8.onnx", "tokens.txt"}) {
            Files.write(new File(modelDir, name).toPath(), new byte[] {1});
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("DEVICE_TYPE", "glasses");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity.setLatestWifiOperationApi(controller.get(), "http://localhost:1/api/glass/file-list");
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.get();

        // A connected link with its services discovered, as after the app's own connect.
        BleConnectionManager link = App.getInstance().getBleConnectionManager();
        link.gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        link.connected = true;
        link.servicesDiscovered = true;
        App.getInstance().setWriteCharacteristic(new BluetoothGattCharacteristic(
                UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        assertTrue("no link", App.getInstance().getWriteCharacteristic() != null);
        field("isCommandSending").setBoolean(main, true);
        @SuppressWarnings("unchecked")
        Queue<BleCommand> q = (Queue<BleCommand>) field("commandQueue").get(main);
        queue = q;
        queue.clear();
    }

    @After
    public void restoreSelector() {
        ProxySelector.setDefault(previousSelector);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private List<BleCommand> queued() {
        return new ArrayList<>(queue);
    }

    /** The packet the protocol comment describes, with the checksum of its leading bytes. */
    private static byte[] packet(int command, int sequence, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(11 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0xA5).putShort((short) (6 + data.length)).putShort((short) command)
                .put((byte) 1).put((byte) sequence).putShort((short) data.length).put(data);
        byte[] head = new byte[9 + data.length];
        System.arraycopy(buffer.array(), 0, head, 0, head.length);
        buffer.putShort(HexUtil.calculateChecksum(head));
        return buffer.array();
    }

    @Test
    public void voiceDialogEventAndPromptCarryTheirCodeAndConsecutiveSequenceNumbers() {
        main.sendAiRealTimeVoiceDialogEvent(1);
        main.sendAiRealTimeVoiceDialogPrompt(2);
        List<BleCommand> commands = queued();
        assertEquals(2, commands.size());
        int seq = commands.get(0).payload[6] & 0xFF;
        assertEquals(0x0805, commands.get(0).id);
        assertArrayEquals(packet(0x0805, seq, new byte[] {1}), commands.get(0).payload);
        assertEquals(0x0806, commands.get(1).id);
        assertArrayEquals(packet(0x0806, seq + 1, new byte[] {2}), commands.get(1).payload);
    }

    @Test
    public void outOfRangeCodesQueueNothingAndDrawNoSequenceNumber() {
        main.sendAiRealTimeVoiceDialogEvent(2);
        main.sendAiRealTimeVoiceDialogEvent(-1);
        main.sendAiRealTimeVoiceDialogPrompt(3);
        main.sendBleAudioControl(6);
        assertEquals(0, queue.size());
        main.sendBleAudioControl(5);
        main.sendBleAudioControl(0);
        List<BleCommand> commands = queued();
        assertEquals(2, commands.size());
        int seq = commands.get(0).payload[6] & 0xFF;
        assertArrayEquals(packet(0x0A02, seq, new byte[] {5}), commands.get(0).payload);
        assertArrayEquals(packet(0x0A02, seq + 1, new byte[] {0}), commands.get(1).payload);
    }

    @Test
    public void wifiPasswordPacketCountsTheUtf8BytesOfThePassword() {
        main.sendSetWifiPassword("ab密");
        List<BleCommand> commands = queued();
        assertEquals(1, commands.size());
        byte[] payload = commands.get(0).payload;
        byte[] password = "ab密".getBytes(StandardCharsets.UTF_8);
        assertEquals(16, payload.length);
        assertArrayEquals(packet(0x0902, payload[6] & 0xFF, password), payload);

        main.sendSetWifiPassword("");
        assertEquals(1, queue.size());
    }

    @Test
    public void previewAndAccessPointSwitchesSendOneForOnAndZeroForOff() {
        main.sendVideoPreviewControl(true);
        main.sendWifiApControl(false);
        List<BleCommand> commands = queued();
        int seq = commands.get(0).payload[6] & 0xFF;
        assertArrayEquals(packet(0x090A, seq, new byte[] {1}), commands.get(0).payload);
        assertEquals("开始视频预览", commands.get(0).description);
        assertArrayEquals(packet(0x090B, seq + 1, new byte[] {0}), commands.get(1).payload);
    }

    @Test
    public void withoutALinkNothingIsBuilt() {
        App.getInstance().setWriteCharacteristic(null);
        main.sendAiRealTimeVoiceDialogEvent(1);
        main.sendBleAudioControl(1);
        main.sendSetWifiPassword("abc");
        assertEquals(0, queue.size());
    }

    @Test
    public void sequenceNumberWrapsToZeroAfter255() throws Exception {
        field("sequenceNumber").setInt(main, 255);
        main.sendAiRealTimeVoiceDialogEvent(0);
        main.sendAiRealTimeVoiceDialogEvent(0);
        List<BleCommand> commands = queued();
        assertArrayEquals(packet(0x0805, 255, new byte[] {0}), commands.get(0).payload);
        assertArrayEquals(packet(0x0805, 0, new byte[] {0}), commands.get(1).payload);
    }
}
