/*
 * Holds the scan frame view over the camera preview and names the code formats the screen scans
 * for.
 */
package app.scanview;

import android.content.Context;
import android.widget.FrameLayout;

import app.finder.ScanFrameView;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.List;

public class ViewFinderContainer extends FrameLayout {
    public ScanFrameView finderView;

    public ViewFinderContainer(Context context) {
        super(context);
    }

    /** The formats this finder scans for: QR codes. */
    public List<BarcodeFormat> getFormats() {
        return Collections.singletonList(BarcodeFormat.QR_CODE);
    }
}
