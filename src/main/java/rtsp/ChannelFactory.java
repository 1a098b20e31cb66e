/*
 * Stand-in for the RTSP module's RtpDataChannel.Factory (ExoPlayer's RTSP module is not served
 * here): makes the data channel each RTSP track loads from. createFallbackFactory gives the
 * factory to retry with over TCP, or null when there is none.
 */
package rtsp;

public interface ChannelFactory {

    default ChannelFactory createFallbackFactory() {
        return null;
    }
}
