/*
 * Hosts the camera preview. Once previewSize is known the view keeps its aspect ratio: it takes
 * the width it is offered and the height that width needs.
 */
package camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import camera.params.Size2;

public class PreviewView extends FrameLayout {
    /** Size of the preview frames; null until the camera has started. */
    public Size2 previewSize;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Size2 size = previewSize;
        if (size == null || size.width == 0 || size.height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Camera sizes are landscape; the portrait view is as tall as the frame is wide.
        int height = width * Math.max(size.width, size.height) / Math.min(size.width, size.height);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
