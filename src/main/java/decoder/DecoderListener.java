/*
 * Lists the device's media codecs and their capabilities, and takes diagnostic info.
 */
package decoder;

import android.media.MediaCodecInfo;

public interface DecoderListener {
    int codecCount();

    MediaCodecInfo getCodecInfo(int index);

    boolean supportsCodec(String name, MediaCodecInfo.CodecCapabilities capabilities);

    boolean isSecurePlayback(String codecName, String mimeType, MediaCodecInfo.CodecCapabilities capabilities);

    boolean isEnabled();

    void onDiagnosticInfo(DiagnosticInfo info);
}
