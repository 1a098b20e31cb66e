/*
 * One frame of a broadcast scale's advertisement as ICBleProtocol reads it: the frame type and its
 * payload.
 */
package protocol;

public final class ProtocolFrame {
    public int type;
    public byte[] payload;
}
