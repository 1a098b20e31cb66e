/*
 * Stand-in for the RTSP module's RtpDataChannel (ExoPlayer's RTSP module is not served here): the
 * channel a track's RTP packets arrive on: the listener for data interleaved on the RTSP connection
 * (null for a UDP channel) and the local port or interleaved channel number.
 */
package y1;

public interface RtpDataChannel {

    InterleavedBinaryDataListener getInterleavedBinaryDataListener();

    int getLocalPort();
}
