/*
 * Glide bitmap transformation that makes a circular image the size of the smaller requested side.
 * The whole source is scaled to fit inside that square and centered, not cropped. A CLAMP shader
 * paints the circle, and everything outside it is left transparent. All instances are equal and
 * share a fixed cache key, so Glide can reuse cached results across them.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public final class CircleFitTransformation extends BitmapTransformation {
    /**
     * The bytes fed into the disk cache key; they must stay in step with equals and hashCode for
     * cache hits to be correct.
     */
    public static final byte[] CIRCLE_KEY_BYTES = "com.pelverex.ai.adapter.CircleFitTransformation".getBytes(Key.CHARSET);

    @Override // com.bumptech.glide.load.Key
    public final boolean equals(Object obj) {
        return obj instanceof CircleFitTransformation;
    }

    @Override // com.bumptech.glide.load.Key
    public final int hashCode() {
        return 1678936958;
    }

    @Override // com.bumptech.glide.load.resource.bitmap.BitmapTransformation
    public final Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int i, int i2) {
        // Example: a 200x100 source for an 80x120 target gives side 80, scale min(0.4, 0.8) = 0.4,
        // a 80x40 image and a vertical shift of (80 - 40) / 2 = 20.
        int iMin = Math.min(i, i2);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float f = iMin;
        float fMin = Math.min(f / width, f / height);
        Matrix matrix = new Matrix();
        matrix.setScale(fMin, fMin);
        matrix.postTranslate((f - (width * fMin)) / 2.0f, (f - (height * fMin)) / 2.0f);
        // The output comes from Glide's bitmap pool in ARGB_8888, which has an alpha channel for
        // the transparent corners.
        Bitmap bitmapD = bitmapPool.get(iMin, iMin, Bitmap.Config.ARGB_8888);
        bitmapD.setHasAlpha(true);
        Canvas canvas = new Canvas(bitmapD);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the circle edge.
        Paint paint = new Paint(1);
        // CLAMP repeats the edge pixels, which fill the parts of the circle that the fitted image
        // does not cover, such as the top and bottom bands in the example above.
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
        float f2 = f / 2.0f;
        canvas.drawCircle(f2, f2, f2, paint);
        return bitmapD;
    }

    @Override // com.bumptech.glide.load.Key
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(CIRCLE_KEY_BYTES);
    }
}
