/*
 * Project helper (not part of Kotlin): coroutine results, theme motion values, the BLE SDK's
 * application context and connection state, and small checks shared across packages.
 */
package kotlin.reflect;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.net.Uri;

import androidx.core.graphics.TypefaceCompatUtil;

import com.google.android.material.motion.MotionUtils;

import java.nio.MappedByteBuffer;
import java.util.Objects;

import app.barcode.MarkerPoint;
import app.barcode.ScanResult;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.objdetect.QRCodeDetector;

public class d_2 {

    /** 蓝牙 SDK 使用的 Application Context（初始化时设置）。 */
    public static Context a;

    /** 蓝牙握手状态，0 表示未完成。 */
    private static volatile int state;

    /** Called when loading failed; subclasses that listen for it override this. */
    public void w(Throwable throwable) {
    }

    /** A Result failure holding the throwable, for Continuation.resumeWith. */
    public static Object i(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    /** The continuation as intercepted by its dispatcher. */
    @SuppressWarnings("unchecked")
    public static Continuation<Object> t(Object continuation) {
        return (Continuation<Object>) IntrinsicsKt.intercepted((Continuation<Object>) continuation);
    }

    /** A duration from the theme attribute, else the default. */
    public static int D(Context context, int attrResId, int defaultDuration) {
        return MotionUtils.resolveThemeDuration(context, attrResId, defaultDuration);
    }

    /** An interpolator from the theme attribute, else the default. */
    public static TimeInterpolator E(Context context, int attrResId, TimeInterpolator defaultInterpolator) {
        return MotionUtils.resolveThemeInterpolator(context, attrResId, defaultInterpolator);
    }

    public static boolean k(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static void G(int newState) {
        state = newState;
    }

    public static int l() {
        return state;
    }

    /** The font file at uri mapped read-only, or null. */
    public static MappedByteBuffer v(Context context, Uri uri) {
        return (MappedByteBuffer) TypefaceCompatUtil.mmap(context, null, uri);
    }

    /**
     * Decodes a QR code in a width x height 8-bit grayscale image; null when none is found. The
     * points are the code's corners in image pixels.
     */
    public static ScanResult d(int width, int height, byte[] gray) {
        Mat image = new Mat(height, width, CvType.CV_8UC1);
        Mat corners = new Mat();
        try {
            image.put(0, 0, gray);
            String text = new QRCodeDetector().detectAndDecode(image, corners);
            if (text == null || text.isEmpty() || corners.empty()) {
                return null;
            }
            float[] xy = new float[(int) (corners.total() * corners.channels())];
            corners.reshape(1, 1).get(0, 0, xy);
            MarkerPoint[] points = new MarkerPoint[xy.length / 2];
            for (int i = 0; i < points.length; i++) {
                points[i] = new MarkerPoint(xy[2 * i], xy[2 * i + 1]);
            }
            return new ScanResult(text, points);
        } finally {
            image.release();
            corners.release();
        }
    }
}
