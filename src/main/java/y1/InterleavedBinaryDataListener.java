/*
 * Stand-in for the RTSP module's RtspMessageChannel.InterleavedBinaryDataListener (ExoPlayer's RTSP
 * module is not served here): takes the RTP data a server interleaves on the control connection.
 */
package y1;

public interface InterleavedBinaryDataListener {
}
