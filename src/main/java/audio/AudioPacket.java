/*
 * One audio frame from the device: its bytes, sequence number and the interval since the last
 * frame (ms).
 */
package audio;

public class AudioPacket {
    public byte[] data;
    public int sequence;
    public int interval;

    public AudioPacket() {
    }

    public AudioPacket(byte[] data, int sequence, int interval) {
        this.data = data;
        this.sequence = sequence;
        this.interval = interval;
    }
}
