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

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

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
        return IntrinsicsKt.intercepted((Continuation<Object>) continuation);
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
     * result points are the finder pattern centres (bottom-left, top-left, top-right) in image
     * pixels.
     */
    public static Result d(int width, int height, byte[] gray) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }
}
