/*
 * Helpers of the strip-camera and TS-stream code: saving a frame that failed recognition for later
 * inspection, and reading the PCR timestamp of one MPEG-TS packet.
 */
package app.events;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;

import app.speech.ByteArrayBuffer;

public class EventHub {
    public static final long TIME_UNSET = -9223372036854775807L;

    /** 把识别失败的帧存到 files/kysdk_records/<tag>_<时间>.jpg */
    public static void recordImage(FragmentActivity activity, Mat mat, String tag) {
        if (activity == null || mat == null || mat.empty()) {
            return;
        }
        try {
            File dir = new File(activity.getExternalFilesDir(null), "kysdk_records");
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            Mat bgr = new Mat();
            if (mat.channels() == 4) {
                Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_RGBA2BGR);
            } else {
                mat.copyTo(bgr);
            }
            File file = new File(dir, tag + "_" + System.currentTimeMillis() + ".jpg");
            Imgcodecs.imwrite(file.getAbsolutePath(), bgr);
            bgr.release();
        } catch (Exception e) {
            Log.w("EventHub", "保存图片失败: " + e.getMessage());
        }
    }

    /**
     * PCR of the 188-byte TS packet at packetStart if it belongs to pcrPid and carries one
     * (adaptation field with the PCR flag), in 90 kHz units; TIME_UNSET otherwise.
     */
    public static long readTimestamp(ByteArrayBuffer buffer, int packetStart, int pcrPid) {
        buffer.setPosition(packetStart);
        if (buffer.bytesLeft() < 5) {
            return TIME_UNSET;
        }
        byte[] data = buffer.data;
        int header = (int) buffer.readUnsignedInt();
        // transport_error_indicator
        if ((header & 0x800000) != 0) {
            return TIME_UNSET;
        }
        int pid = (header & 0x1FFF00) >> 8;
        if (pid != pcrPid || (header & 0x20) == 0) {
            return TIME_UNSET;
        }
        int pos = packetStart + 4;
        int adaptationLength = data[pos] & 0xFF;
        if (adaptationLength < 7 || buffer.bytesLeft() < 8) {
            return TIME_UNSET;
        }
        int flags = data[pos + 1] & 0xFF;
        if ((flags & 0x10) == 0) {
            return TIME_UNSET;
        }
        int p = pos + 2;
        return (data[p] & 0xFFL) << 25
                | (data[p + 1] & 0xFFL) << 17
                | (data[p + 2] & 0xFFL) << 9
                | (data[p + 3] & 0xFFL) << 1
                | (data[p + 4] & 0xFFL) >> 7;
    }
}
