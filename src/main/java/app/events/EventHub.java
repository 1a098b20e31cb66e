/*
 * Helpers of the strip-camera and TS-stream code: saving a frame that failed recognition for later
 * inspection, and reading the PCR timestamp of one MPEG-TS packet.
 */
package app.events;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.List;

import android.util.Base64;

import com.google.zxing.ResultPoint;
import app.geometry.ScanRegion;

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

    /** Side of the square that cropToCorners maps the code's corners onto. */
    public static final int CORNER_SIZE = 600;

    /** The width x height region at (x, y), clamped to the image; shares the image's data. */
    public static Mat crop(Mat src, int x, int y, int width, int height) {
        int left = Math.max(0, Math.min(x, src.cols() - 1));
        int top = Math.max(0, Math.min(y, src.rows() - 1));
        int right = Math.min(src.cols(), left + Math.max(1, width));
        int bottom = Math.min(src.rows(), top + Math.max(1, height));
        return src.submat(new Rect(left, top, right - left, bottom - top));
    }

    /**
     * The area spanned by a QR code's finder patterns (points bottom-left, top-left, top-right),
     * mapped onto a CORNER_SIZE square, so that fixed offsets address the same spot of the strip
     * whatever the distance. With fewer than three points the bounding box of the points is
     * scaled instead.
     */
    public static Mat cropToCorners(Mat src, ResultPoint[] points) {
        Mat out = new Mat();
        if (points.length >= 3) {
            MatOfPoint2f from = new MatOfPoint2f(new Point(points[0].getX(), points[0].getY()),
                    new Point(points[1].getX(), points[1].getY()), new Point(points[2].getX(), points[2].getY()));
            MatOfPoint2f to = new MatOfPoint2f(new Point(0, CORNER_SIZE), new Point(0, 0), new Point(CORNER_SIZE, 0));
            Mat transform = Imgproc.getAffineTransform(from, to);
            Imgproc.warpAffine(src, out, transform, new Size(CORNER_SIZE, CORNER_SIZE));
            transform.release();
            from.release();
            to.release();
            return out;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
        for (ResultPoint p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        Mat box = crop(src, (int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
        Imgproc.resize(box, out, new Size(CORNER_SIZE, CORNER_SIZE));
        box.release();
        return out;
    }

    /**
     * Mean brightness of the probe regions against two bounds: 2 when a region is brighter than
     * upper, 1 when one is darker than lower, 0 when all lie between.
     */
    public static int checkRegions(Mat src, List<ScanRegion> regions, int lower, int upper) {
        Mat gray = new Mat();
        try {
            if (src.channels() == 1) {
                src.copyTo(gray);
            } else {
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
            }
            for (ScanRegion region : regions) {
                Mat patch = crop(gray, region.x, region.y, region.width, region.height);
                double mean = Core.mean(patch).val[0];
                patch.release();
                Log.d("CheckingRegion", "mean " + mean + " " + lower + " " + upper);
                if (mean > upper) {
                    return 2;
                }
                if (mean < lower) {
                    return 1;
                }
            }
            return 0;
        } finally {
            gray.release();
        }
    }

    /** The image as a JPEG in Base64 (no line breaks). */
    public static String encode(Mat src) {
        MatOfByte jpeg = new MatOfByte();
        try {
            Imgcodecs.imencode(".jpg", src, jpeg);
            return Base64.encodeToString(jpeg.toArray(), Base64.NO_WRAP);
        } finally {
            jpeg.release();
        }
    }
}
