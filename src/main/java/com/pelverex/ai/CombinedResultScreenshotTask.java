/*
 * Renders the mind map WebView into a bitmap and passes it to callback. The output size is the
 * view width and the full scaled content height, both multiplied by screen density times scale.
 * The canvas is scaled by the same factor, so the view draws at that resolution on a white
 * background. An exception while creating or drawing the bitmap gives the callback null instead.
 */
package com.pelverex.ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

public final class CombinedResultScreenshotTask implements Runnable {
    public final CombinedResultActivity activity;
    public final float scale;
    public final ImageResultCallback callback;

    public CombinedResultScreenshotTask(CombinedResultActivity activity, float scale, ImageResultCallback callback) {
        this.activity = activity;
        this.scale = scale;
        this.callback = callback;
    }

    @Override
    public void run() {
        ImageResultCallback cb = callback;
        CombinedResultActivity act = activity;
        float pageScale = act.mindmapWebView.getScale();
        int cw = act.mindmapWebView.getWidth();
        // getContentHeight is multiplied by the page scale to give view pixels; a result of zero
        // or less falls back to the visible view height.
        int ch = (int) (act.mindmapWebView.getContentHeight() * pageScale);
        if (ch <= 0) ch = act.mindmapWebView.getHeight();
        float ds = act.getResources().getDisplayMetrics().density * scale;
        // Example: width 400, content height 1000, density 2.5 and scale 1 give ds 2.5 and a 1000
        // by 2500 bitmap.
        int ow = (int) (cw * ds), oh = (int) (ch * ds);
        try {
            Bitmap bmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Scaling the canvas by ds lets the view draw at its normal size while filling the
            // larger bitmap.
            canvas.scale(ds, ds);
            canvas.drawColor(Color.WHITE);
            act.mindmapWebView.draw(canvas);
            Log.i("CombinedResultActivity", "\u5bfc\u56fe\u622a\u56fe: content=" + ch + " output=" + ow + "x" + oh);
            cb.onBitmapReady(bmp);
        } catch (Exception e) {
            Log.e("CombinedResultActivity", "\u622a\u56fe\u5931\u8d25: " + e.getMessage());
            cb.onBitmapReady(null);
        }
    }
}
