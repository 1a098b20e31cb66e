/*
 * Decides what frame rate to request from the output Surface on API 30 and later. The constructor
 * builds a FrameRateEstimator with two TimestampWindows and picks a DisplayRegistrar from the
 * context. updateFrameRate reads the primary window's mean frame interval, falling back to
 * pendingFrameRate, and adopts a new frameRate only when it differs enough. applyFrameRate scales
 * frameRate by playbackSpeed and sends it to the Surface only when the value changes. The public
 * surface, started, playbackSpeed and frameRateStrategy fields are set by callers and read by both
 * methods.
 */
package app.media;

import com.google.android.exoplayer2.C;
import app.imagerec.ImageRecognitionBleHandler;

import app.speech.Util2;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Surface;
import android.view.WindowManager;

public final class FrameRateController {
    public Surface surface;
    public float frameRate;
    public long startTimeNs;
    public long pendingTimeNs;
    public float pendingFrameRate;
    public long previousTimestampUs;
    public long elapsedTimeNs;
    public long firstRenderTimeNs;
    public float playbackSpeed;
    public long lastRenderTimeNs;
    public final FrameRateStrategy frameRateEstimatorUnused;
    public final DisplayRegistrar displayRegistrar;
    public long lastTimestampUs;
    public float appliedFrameRate;
    public final FrameRateEstimator frameRateEstimator;
    public boolean started;
    public int frameRateStrategy;

    public FrameRateController(Context context) {
        FrameRateEstimator estimator = new FrameRateEstimator();
        estimator.primaryWindow = new TimestampWindow();
        estimator.secondaryWindow = new TimestampWindow();
        estimator.lastFrameTimeNs = C.TIME_UNSET;
        this.frameRateEstimator = estimator;
        DisplayRegistrar manager;
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            DisplayManager displayManager;
            // DisplayManager is used when the SDK is 17 or later and the service exists; otherwise
            // a WindowManager-backed ImageRecognitionBleHandler is tried, and a null context
            // leaves no registrar at all.
            if (Util2.sdkInt >= 17 && (displayManager = (DisplayManager) applicationContext.getSystemService("display")) != null) {
                manager = new DisplayManagerListener(displayManager);
            } else {
                manager = null;
            }
            if (manager == null) {
                WindowManager windowManager = (WindowManager) applicationContext.getSystemService("window");
                manager = windowManager != null ? new ImageRecognitionBleHandler(windowManager, 10) : null;
            }
        } else {
            manager = null;
        }
        this.displayRegistrar = manager;
        // frameRateEstimatorUnused is ACTIVE only when some display registrar was found, and null
        // otherwise.
        this.frameRateEstimatorUnused = manager != null ? FrameRateStrategy.ACTIVE : null;
        this.lastTimestampUs = C.TIME_UNSET;
        this.previousTimestampUs = C.TIME_UNSET;
        // -1 means no frame rate is known; updateFrameRate and applyFrameRate both test for this
        // value.
        this.pendingFrameRate = -1.0f;
        this.playbackSpeed = 1.0f;
        this.frameRateStrategy = 0;
    }

    /**
     * Resets only the rate applied to the Surface and leaves frameRate as is, so a later
     * applyFrameRate can restore the same rate.
     */
    public final void clearFrameRate() {
        if (Util2.sdkInt >= 30) {
            Surface surface = this.surface;
            // Skips the platform call when nothing is applied; Integer.MIN_VALUE in
            // frameRateStrategy blocks all Surface updates here and in applyFrameRate.
            if (surface != null && this.frameRateStrategy != Integer.MIN_VALUE && this.appliedFrameRate != 0.0f) {
                this.appliedFrameRate = 0.0f;
                VideoFrameReleaseHelper.setSurfaceFrameRate(surface, 0.0f);
            }
        }
    }

    public final void updateFrameRate() {
        if (Util2.sdkInt >= 30 && this.surface != null) {
            float estimatedRate;
            FrameRateEstimator estimator = this.frameRateEstimator;
            // Once the primary window is ready, its measured rate wins over pendingFrameRate,
            // which is used only until enough timestamps are collected.
            if (estimator.primaryWindow.isReady()) {
                if (estimator.primaryWindow.isReady()) {
                    TimestampWindow window = estimator.primaryWindow;
                    long count = window.intervalCount;
                    // Rate is one second divided by the mean interval: an intervalSumNs of
                    // 1,000,000,000 over 30 intervals gives 33,333,333 ns per frame, so about 30
                    // fps.
                    estimatedRate = (float) (1.0E9d / (count != 0 ? window.intervalSumNs / count : 0));
                } else {
                    estimatedRate = -1.0f;
                }
            } else {
                estimatedRate = this.pendingFrameRate;
            }
            float newFrameRate = estimatedRate;
            if (newFrameRate != this.frameRate) {
                if (newFrameRate != -1.0f) {
                    float threshold;

                    boolean shouldUpdate;
                    if (this.frameRate != -1.0f) {
                        long sumNs;
                        if (estimator.primaryWindow.isReady()) {
                            if (estimator.primaryWindow.isReady()) {
                                sumNs = estimator.primaryWindow.intervalSumNs;
                            } else {
                                sumNs = C.TIME_UNSET;
                            }
                        } else {
                            sumNs = C.TIME_UNSET;
                        }
                        // With at least 5 s of intervals the estimate is trusted to 0.02 fps. At
                        // 30 fps, a new value of 29.99 is ignored, while 29.5 with only 2 s of
                        // data also falls under the 1 fps threshold and is ignored.
                        if (sumNs >= 5000000000L) {
                            threshold = 0.02f;
                        } else {
                            threshold = 1.0f;
                        }
                        if (Math.abs(newFrameRate - this.frameRate) >= threshold) {
                            shouldUpdate = true;
                        } else {
                            shouldUpdate = false;
                        }
                    } else {
                        // Moving away from an unknown rate is always accepted.
                        shouldUpdate = true;
                    }
                    if (shouldUpdate) {
                        this.frameRate = newFrameRate;
                        applyFrameRate(false);
                    }
                } else if (estimator.sampleCount >= 30) {
                    this.frameRate = -1.0f;
                    applyFrameRate(false);
                }
            }
        }
    }

    /**
     * force resends the rate even when it equals appliedFrameRate.
     */
    public final void applyFrameRate(boolean force) {
        if (Util2.sdkInt >= 30) {
            Surface surface = this.surface;
            if (surface != null && this.frameRateStrategy != Integer.MIN_VALUE) {
                float rate;
                // Before start, or with no known rate, 0 is sent to clear the request; otherwise
                // 30 fps at playbackSpeed 2.0 requests 60.
                if (this.started && this.frameRate != -1.0f) {
                    rate = this.frameRate * this.playbackSpeed;
                } else {
                    rate = 0.0f;
                }
                // Comparing with appliedFrameRate avoids repeating the platform call for an
                // unchanged value.
                if (force || this.appliedFrameRate != rate) {
                    this.appliedFrameRate = rate;
                    VideoFrameReleaseHelper.setSurfaceFrameRate(surface, rate);
                }
            }
        }
    }
}
