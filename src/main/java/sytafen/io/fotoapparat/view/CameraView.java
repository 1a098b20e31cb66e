/*
 * The view the camera preview is drawn into; the start routine hands its surface texture to the
 * camera.
 */
package sytafen.io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class CameraView extends TextureView {
    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
