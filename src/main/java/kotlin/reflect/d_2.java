/*
 * Project helper (not part of Kotlin): the BLE SDK's application context and connection state, a
 * font file mapping and a QR decode shared across packages, and the loading-failure callback.
 */
package kotlin.reflect;

import android.content.Context;
import android.net.Uri;

import androidx.core.graphics.TypefaceCompatUtil;

import java.nio.MappedByteBuffer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class d_2 {

    /** 蓝牙 SDK 使用的 Application Context（初始化时设置）。 */
    public static Context a;

    /** 蓝牙握手状态，0 表示未完成。 */
    private static volatile int state;

    /** Called when loading failed; subclasses that listen for it override this. */
    public void w(Throwable throwable) {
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
