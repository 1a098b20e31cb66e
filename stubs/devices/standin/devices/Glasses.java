/*
 * Stand-in for the AI glasses (no device exists here; see devices.md §3.1): a BLE peripheral with
 * the command service, its notify and write characteristics, and the service 66666666-… by which
 * the connect screen opens the glasses' screen (kind 1), answering the app's 0xA5 frames from
 * its own state with the frame's CRC-16 (reflected 0xA001, start 0xFFFF). Its camera, video and
 * microphone keep what they make in the glasses' storage, which the stand-in server serves as the
 * glasses' HTTP API (standin.server.DeviceRoutes, one state for both). A photo is sent over BLE in
 * pieces on request (0x0C01); the microphone streams Opus packets (encoded by libglasses-mic.so,
 * stubs/opus-native) while BLE audio is on.
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.server.DeviceRoutes;
import standin.server.StandInServer;

public final class Glasses extends BleDevice {
    public static final UUID SERVICE = UUID.fromString("01000100-0000-2000-8000-009078563412");
    /** The service by which the app's connect screen tells the glasses (kind 1) from the bucket. */
    public static final UUID KIND_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    public static final UUID NOTIFY = UUID.fromString("02000200-0000-2000-8000-009178563412");
    public static final UUID WRITE = UUID.fromString("03000300-0000-2000-8000-009278563412");
    /** The bytes of file data in one 0x0C02 piece (the piece's frame is then 413 bytes long, with no CRC). */
    static final int PIECE = 400;

    private static boolean micLoaded;

    /** Whole 20 ms frames of 8 kHz mono PCM to 40-byte Opus packets. */
    static native byte[] encodeOpusFrames(short[] pcm);

    /** The microphone's encoder, loaded on first use (a native library loads in one sandbox only). */
    static synchronized byte[] encodeOpus(short[] pcm) {
        if (!micLoaded) {
            System.loadLibrary("glasses-mic");
            micLoaded = true;
        }
        return encodeOpusFrames(pcm);
    }

    private final BluetoothGattCharacteristic notify;
    public int battery = 80;
    public boolean charging;
    public String version = "1.0.3";
    public String model = "G1";
    public String apSsid = "LED_Glasses_01";
    public String apPassword = "12345678";
    public boolean apOn;
    /** The network the user set for the glasses (0x0901 and 0x0902). */
    public String wifiSsid;
    public String wifiPassword;
    public boolean antiShake;
    public boolean recordingVideo;
    private long videoStart;
    /** BLE audio: the microphone's PCM streamed while on, kept as a recording when it stops. */
    public boolean audioOn;
    private final List<Short> heard = new ArrayList<>();
    private int audioSequence;
    /** Each request frame that passed its CRC, as "command:sequence:data" in hex (0805:3:01). */
    public final List<String> received = new ArrayList<>();
    /** Files waiting to be imported, by handle. */
    private final List<String> handles = new ArrayList<>();

    public Glasses() {
        // one of the glasses' model names (AppUtils.getDeviceDisplayName), which the app's scan lists
        super("AA:BB:CC:DD:EE:01", "ZH-R7");
        BluetoothGattService service = service(SERVICE);
        service(KIND_SERVICE);
        notify = characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // the audio side: paired with the phone and connected as its headset (the profile proxy the app asks for)
        bondClassic();
        android.bluetooth.BluetoothHeadset headset = org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothHeadset.class);
        org.robolectric.Shadows.shadowOf(headset).addConnectedDevice(device);
        org.robolectric.Shadows.shadowOf(adapter()).setProfileProxy(android.bluetooth.BluetoothProfile.HEADSET, headset);
    }

    /** The glasses' storage (the stand-in server's state, outside the sandbox). */
    public static DeviceRoutes storage() {
        return StandInServer.start().devices;
    }

    /** CRC-16 over the bytes: reflected polynomial 0xA001, start 0xFFFF. */
    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** A frame: 0xA5, length, command, type (2 reply, 3 report), sequence, data length, data, CRC. */
    public static byte[] frame(int command, int type, int sequence, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(11 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xA5).putShort((short) (6 + data.length)).putShort((short) command).put((byte) type)
                .put((byte) sequence).putShort((short) data.length).put(data);
        b.putShort((short) crc16(b.array(), 9 + data.length));
        return b.array();
    }

    private void send(int command, int type, int sequence, byte[] data) {
        byte[] frame = frame(command, type, sequence, data);
        // the file data pieces go without the CRC
        boolean unchecked = type == 3 && (command == 0x0C02 || command == 0x0C03);
        notify(notify, unchecked ? java.util.Arrays.copyOf(frame, frame.length - 2) : frame);
    }

    private void reply(int command, int sequence, byte[] data) {
        send(command, 2, sequence, data);
    }

    private void reply(int command, int sequence, String text) {
        reply(command, sequence, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!WRITE.equals(characteristic.getUuid())) return;
        // a write may hold several frames; anything that isn't a whole frame with its CRC is ignored
        int at = 0;
        while (value.length - at >= 11) {
            if ((value[at] & 0xFF) != 0xA5) {
                at++;
                continue;
            }
            int dataLength = (value[at + 7] & 0xFF) | ((value[at + 8] & 0xFF) << 8);
            int end = at + 9 + dataLength;
            if (end + 2 > value.length) return;
            byte[] head = new byte[9 + dataLength];
            System.arraycopy(value, at, head, 0, head.length);
            int check = (value[end] & 0xFF) | ((value[end + 1] & 0xFF) << 8);
            if (check == crc16(head, head.length) && value[at + 5] == 1) {
                byte[] data = new byte[dataLength];
                System.arraycopy(value, at + 9, data, 0, dataLength);
                handle((value[at + 3] & 0xFF) | ((value[at + 4] & 0xFF) << 8), value[at + 6] & 0xFF, data);
            }
            at = end + 2;
        }
    }

    private void handle(int command, int seq, byte[] data) {
        StringBuilder entry = new StringBuilder(String.format("%04X:%d:", command, seq));
        for (byte b : data) entry.append(String.format("%02X", b));
        received.add(entry.toString());
        int arg = data.length > 0 ? data[0] & 0xFF : 0;
        String text = new String(data, StandardCharsets.UTF_8);
        switch (command) {
            case 0x0001: reply(command, seq, name + " " + model + " " + version); break;
            case 0x0002: reply(command, seq, model); break;
            case 0x0003: reply(command, seq, version); break;
            case 0x0006: reply(command, seq, name); break;
            case 0x0101: reply(command, seq, new byte[] {(byte) (battery | (charging ? 0x80 : 0))}); break;
            case 0x0901: wifiSsid = text; reply(command, seq, new byte[] {0}); break;
            case 0x0902: wifiPassword = text; reply(command, seq, new byte[] {0}); break;
            case 0x0906: {
                // image recognition: a photo, fetched by its handle over BLE
                handles.add(storage().takePhoto());
                reply(command, seq, ("\u0002" + (handles.size() - 1)).getBytes(StandardCharsets.UTF_8));
                break;
            }
            case 0x0908: reply(command, seq, "rtsp://" + DeviceRoutes.GLASSES + "/live"); break;
            case 0x0909: reply(command, seq, storage().diskCapacityUrl()); break;
            case 0x090A: reply(command, seq, new byte[] {0}); break;
            case 0x090B: apOn = arg == 1; reply(command, seq, new byte[] {0}); break;
            case 0x090C: reply(command, seq, apSsid); break;
            case 0x090D: reply(command, seq, apPassword); break;
            case 0x090E: reply(command, seq, storage().fileListUrl()); break;
            case 0x0911: handles.clear(); reply(command, seq, new byte[] {0}); break;
            case 0x0914: antiShake = arg == 1; reply(command, seq, new byte[] {0}); break;
            case 0x0916: reply(command, seq, u16(pendingCount())); break;
            case 0x0A02: audio(command, seq, arg); break;
            case 0x0C01: sendFile(command, seq, arg); break;
            case 0x0D01: camera(command, seq, arg); break;
            case 0x0E02: reply(command, seq, new byte[] {(byte) (storage().delete(text.trim()) ? 0 : 1)}); break;
            case 0x0F01: reply(command, seq, wakeWords()); break;
            default: reply(command, seq, data);
        }
    }

    private int pendingCount() {
        int n = 0;
        for (String name : handles) if (name != null && storage().file(name) != null) n++;
        return n;
    }

    private static byte[] u16(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    private void camera(int command, int seq, int operation) {
        if (operation == 8) {
            handles.add(storage().takePhoto());
        } else if (operation == 9 && !recordingVideo) {
            recordingVideo = true;
            videoStart = android.os.SystemClock.uptimeMillis();
        } else if (operation == 10 && recordingVideo) {
            recordingVideo = false;
            handles.add(storage().saveVideo(android.os.SystemClock.uptimeMillis() - videoStart));
        }
        reply(command, seq, new byte[] {0});
    }

    /** 0x0C01: the start (piece size, pieces, bytes), then each piece (0x0C02) and the end (0x0C03). */
    private void sendFile(int command, int seq, int handle) {
        byte[] file = handle < handles.size() && handles.get(handle) != null ? storage().file(handles.get(handle)) : null;
        if (file == null) {
            reply(command, seq, new byte[0]);
            return;
        }
        int pieces = (file.length + PIECE - 1) / PIECE;
        reply(command, seq, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) PIECE).putShort((short) pieces).putInt(file.length).array());
        for (int i = 0; i < pieces; i++) {
            int n = Math.min(PIECE, file.length - i * PIECE);
            ByteBuffer piece = ByteBuffer.allocate(4 + n).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) pieces).putShort((short) i).put(file, i * PIECE, n);
            send(0x0C02, 3, seq, piece.array());
        }
        send(0x0C03, 3, seq, new byte[] {(byte) handle});
        handles.set(handle, null);
    }

    /** BLE audio on (any function but 0): a second of the microphone, sent as it is heard; off keeps it. */
    private void audio(int command, int seq, int function) {
        reply(command, seq, new byte[] {0});
        if (function != 0 && !audioOn) {
            audioOn = true;
            hear(1000);
        } else if (function == 0 && audioOn) {
            audioOn = false;
            short[] pcm = new short[heard.size()];
            for (int i = 0; i < pcm.length; i++) pcm[i] = heard.get(i);
            heard.clear();
            handles.add(storage().saveRecording(pcm));
        }
    }

    /** The microphone hears a 440 Hz tone for the given time; each 20 ms goes out as one packet with a 2-byte header. */
    public void hear(int millis) {
        short[] pcm = new short[8 * millis];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (heard.size() + i) / 8000.0));
        }
        for (short s : pcm) heard.add(s);
        byte[] packets = encodeOpus(pcm);
        for (int at = 0; at + 40 <= packets.length; at += 40) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            int n = audioSequence++;
            packet.write(n & 0xFF);
            packet.write(40);
            packet.write(packets, at, 40);
            send(0x0A03, 3, n, packet.toByteArray());
        }
    }

    /** The voice-wake words: type, event, name. */
    private static byte[] wakeWords() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[][] words = {{"0", "1", "小跃小跃"}, {"2", "2", "拍照"}, {"2", "3", "开始录像"}};
        for (String[] w : words) {
            byte[] label = w[2].getBytes(StandardCharsets.UTF_8);
            out.write(Integer.parseInt(w[0]));
            out.write(Integer.parseInt(w[1]));
            out.write(label.length);
            out.write(label, 0, label.length);
        }
        return out.toByteArray();
    }
}
