/*
 * Global-layout callback that runs once the root view has been measured: it records the root
 * height, enlarges the camera preview 1.5 times, places the spirit view's centre at the middle of
 * the root view, logs that centre and marks the camera ready.
 */
package app.calibrate;

import android.view.ViewTreeObserver;

import com.kangyun.camera.ui.view.SpiritView;

/**
 * Centres the spirit view on the root view once the layout has been measured.
 */
public final class CenterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TakePicFragment host;

    public CenterLayoutListener(TakePicFragment host) {
        this.host = host;
    }

    @Override
    public final void onGlobalLayout() {
        TakePicFragment h = host;
        h.pendingCount = h.rootView.getHeight();
        // Scale the camera view up 1.5x
        h.cameraView.setScaleX(1.5f);
        h.cameraView.setScaleY(1.5f);
        // Set the spirit view center to the middle of the root view
        SpiritView sv = h.spiritView;
        int w = h.rootView.getWidth();
        int tryRead = h.rootView.getHeight();
        // These are integer halves, so a 1081 by 2341 root gives a centre of 540, 1170.
        sv.centerX = w / 2;
        sv.centerY = tryRead / 2;
        StringBuilder sb = new StringBuilder().append("十字中心坐标：").append(sv.centerX)
                .append(" , ");
        AppLog.AppLogger.refreshReviews(sv.centerY, "DeviceAngle", sb);
        h.cameraReady = true;
    }
}
