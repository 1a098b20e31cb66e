/*
 * Stand-in for the voice recorder pen (kind 4): service f055200a-2323-4545-6767-8989fffefdfc with
 * the write characteristic f255202a, the command-reply notify characteristic f355203a and the file
 * stream f455204a. Commands are 55 AA | len | cmd | payload, replies AA 55 | len | cmd | payload,
 * numbers big-endian. It holds recordings (14-digit time names) whose audio is SBC (silent
 * frames, 16 kHz mono), records on 0x03/0x04, lists them (0x05 entries, 0x06 end), deletes
 * (0x0A / 0xFC) and sends a file (0x07 name + offset LE) as 52 58 | addr u32 BE | size | header
 * sum | data sum u16 BE | audio packets until it is done or told to stop (0x08 → 0x09).
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Recorder extends BleDevice {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final int PACKET = 200;
    public static final long MEMORY_TOTAL = 2L * 1024 * 1024 * 1024;

    /** Recordings by 14-digit name, in the order they were made. */
    public final Map<String, byte[]> recordings = new LinkedHashMap<>();
    public int battery = 80;
    public String recording;
    public LocalDateTime clock = LocalDateTime.of(2026, 12, 1, 9, 0, 0);
    private int sendSerial;
    private final BluetoothGattCharacteristic replyChar;
    private final BluetoothGattCharacteristic fileChar;

    public Recorder() {
        super("5A:52:45:00:00:04", "AI Recorder");
        BluetoothGattService service = service(UUID.fromString("f055200a-2323-4545-6767-8989fffefdfc"));
        characteristic(service, UUID.fromString("f255202a-2323-4545-6767-8989fffefdfc"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        replyChar = characteristic(service, UUID.fromString("f355203a-2323-4545-6767-8989fffefdfc"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        fileChar = characteristic(service, UUID.fromString("f455204a-2323-4545-6767-8989fffefdfc"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        recordings.put("20261201083000", sbc(2));
        recordings.put("20261130201500", sbc(1));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length < 4 || (v[0] & 0xFF) != 0x55 || (v[1] & 0xFF) != 0xAA || v.length != 3 + (v[2] & 0xFF)) return;
        byte[] p = Arrays.copyOfRange(v, 4, v.length);
        int cmd = v[3] & 0xFF;
        switch (cmd) {
            case 0x01:
                reply(0x01, ascii("RP" + mac.replace(":", "")));
                break;
            case 0x02:
                if (p.length == 14) clock = LocalDateTime.parse(new String(p, StandardCharsets.US_ASCII), NAME);
                reply(0x02, new byte[0]);
                break;
            case 0x03:
                if (recording == null) pressButton();
                reply(0x03, ascii(recording));
                break;
            case 0x04:
                if (recording != null) pressButton();
                break;
            case 0x05:
                for (String name : recordings.keySet()) reply(0x05, entry(name));
                reply(0x06, new byte[0]);
                break;
            case 0x07:
                if (p.length >= 18) send(new String(p, 0, 14, StandardCharsets.US_ASCII).trim(),
                        (p[14] & 0xFFL) | (p[15] & 0xFFL) << 8 | (p[16] & 0xFFL) << 16 | (p[17] & 0xFFL) << 24);
                break;
            case 0x08:
                sendSerial++;
                reply(0x09, new byte[0]);
                break;
            case 0x0A: {
                String name = new String(p, StandardCharsets.US_ASCII).trim();
                reply(recordings.remove(name) != null ? 0x0A : 0xFC, ascii(name));
                break;
            }
            case 0x0B: {
                long used = 0;
                for (byte[] audio : recordings.values()) used += audio.length;
                byte[] memory = new byte[8];
                putInt(memory, 0, MEMORY_TOTAL);
                putInt(memory, 4, MEMORY_TOTAL - used);
                reply(0x0B, memory);
                break;
            }
            case 0x0C: {
                byte[] total = new byte[4];
                putInt(total, 0, MEMORY_TOTAL / (1024 * 1024));
                reply(0x0C, total);
                break;
            }
            case 0x0E:
                reply(0x0E, new byte[]{(byte) battery});
                break;
            case 0x0F: {
                byte[] state = ascii(" " + (recording == null ? "" : recording));
                state[0] = (byte) (recording == null ? 0 : 1);
                reply(0x0F, state);
                break;
            }
            case 0x12:
                reply(0x12, ascii("V1.0.0"));
                break;
            default:
                break;
        }
    }

    /** The pen's own record button: starts a recording, or stops it and reports it (0x04). */
    public void pressButton() {
        if (recording == null) {
            recording = clock.format(NAME);
            clock = clock.plusSeconds(1);
        } else {
            String name = recording;
            recording = null;
            recordings.put(name, sbc(3));
            reply(0x04, entry(name));
        }
    }

    /** The reply to the file request, then the file from the offset in packets on the file stream. */
    private void send(String name, long offset) {
        byte[] audio = recordings.get(name);
        if (audio == null) return;
        reply(0x07, entry(name));
        int serial = ++sendSerial;
        for (long at = offset; at < audio.length; at += PACKET) {
            int size = (int) Math.min(PACKET, audio.length - at);
            byte[] packet = new byte[10 + size];
            packet[0] = 0x52;
            packet[1] = 0x58;
            putInt(packet, 2, at);
            packet[6] = (byte) size;
            int headSum = 0;
            for (int i = 0; i < 7; i++) headSum += packet[i] & 0xFF;
            packet[7] = (byte) headSum;
            int dataSum = 0;
            for (int i = 0; i < size; i++) {
                packet[10 + i] = audio[(int) at + i];
                dataSum += audio[(int) at + i] & 0xFF;
            }
            packet[8] = (byte) (dataSum >> 8);
            packet[9] = (byte) dataSum;
            main.post(() -> {
                if (serial == sendSerial) notify(fileChar, packet);
            });
        }
    }

    private void reply(int cmd, byte[] payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) (payload.length + 1);
        frame[3] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        notify(replyChar, frame);
    }

    /** 14-byte name + u32 BE size. */
    private byte[] entry(String name) {
        byte[] e = Arrays.copyOf(ascii(name), 18);
        putInt(e, 14, recordings.containsKey(name) ? recordings.get(name).length : 0);
        return e;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void putInt(byte[] to, int at, long v) {
        to[at] = (byte) (v >> 24);
        to[at + 1] = (byte) (v >> 16);
        to[at + 2] = (byte) (v >> 8);
        to[at + 3] = (byte) v;
    }

    /**
     * Seconds of SBC silence: frames of 16 kHz, 16 blocks, mono, loudness allocation, 8 subbands,
     * bitpool 26 (60 bytes, 8 ms each), scale factors and samples zero, CRC-8 (poly 0x1D, init
     * 0x0F) over the header bytes 1-2 and the scale factors.
     */
    static byte[] sbc(int seconds) {
        byte[] frame = new byte[60];
        frame[0] = (byte) 0x9C;
        frame[1] = 0x31;
        frame[2] = 26;
        int crc = 0x0F;
        for (int i : new int[]{1, 2, 4, 5, 6, 7}) {
            for (int bit = 7; bit >= 0; bit--) {
                int top = ((crc >> 7) ^ (frame[i] >> bit)) & 1;
                crc = ((crc << 1) & 0xFF) ^ (top == 1 ? 0x1D : 0);
            }
        }
        frame[3] = (byte) crc;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * 125; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }
}
