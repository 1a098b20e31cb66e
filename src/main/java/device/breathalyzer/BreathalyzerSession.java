/*
 * Holds one breathalyzer connection: the platform device that transmits bytes, a result Frame,
 * fields for receive state and an optional listener. sendCommand builds a six-byte framed command,
 * appends a CRC-16 computed by computeCrc, and passes the packet to device.send.
 */
package device.breathalyzer;

import app.imagerec.ImageRecognitionBleHandler;


import com.melnovel.melnovel.platforms.breathalyzer.PlatformBreathalyzer;

public final class BreathalyzerSession {

    public final PlatformBreathalyzer device;
    public final ImageRecognitionBleHandler commandPacket;
    public final Frame result;
    public int state = 0;
    public int index = 0;
    public byte headByte = 0;
    public byte typeByte = 0;
    public byte[] buffer = new byte[1024];
    public long lastReceiveTime = 0;
    public java.util.function.IntConsumer listener;


    public BreathalyzerSession(PlatformBreathalyzer device) {
        ImageRecognitionBleHandler packetHandler = new ImageRecognitionBleHandler(2);
        packetHandler.payload = new byte[6];
        this.commandPacket = packetHandler;
        this.result = new Frame();
        this.listener = null;
        this.device = device;
    }

    /**
     * Packet layout: bytes 0 and 1 are a fixed header, byte 2 is the total length (6), byte 3 is
     * the command, and bytes 4 and 5 hold the CRC of bytes 0 to 3, low byte first.
     */
    public final void sendCommand(byte commandCode) {
        byte[] packet = new byte[6];
        long now = System.currentTimeMillis();
        // no command is sent after this point in time
        long expiryTime = 1798736461000L;
        if (now > expiryTime) {
            return;
        }
        int length = packet.length;
        packet[0] = (byte) -6;
        packet[1] = (byte) 26;
        packet[2] = (byte) length;
        packet[3] = commandCode;
        int crc = computeCrc(packet, packet.length - 2);
        packet[length - 2] = (byte) (crc & 255);
        // Masking with 65280 (0xFF00) and shifting right by 8 extracts the high CRC byte.
        packet[length - 1] = (byte) ((65280 & crc) >> 8);
        device.send(packet);
    }

    // CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF)
    public static int computeCrc(byte[] data, int length) {
        // Only the first length bytes are processed. A length of 0 returns 65535 unchanged, and a
        // length past data.length throws ArrayIndexOutOfBoundsException.
        int crc = 65535;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 255;
            for (int j = 0; j < 8; j++) {
                boolean lsb = (crc & 1) != 0;
                crc >>= 1;
                if (lsb) {
                    // The mask keeps crc within 16 bits, so it stays non-negative and the signed
                    // shift above behaves like an unsigned one.
                    crc = (crc ^ 40961) & 65535;
                }
            }
        }
        return crc;
    }
}
