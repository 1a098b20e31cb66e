/*
 * Runs NV21 camera preview frames through a marker-scanning pipeline for each registered
 * TakePicFragment. start() reads the preview size, allocates three callback buffers and registers
 * a buffered preview callback. processFrame takes each filled buffer, runs every listener that is
 * not already busy, and returns the buffer to the camera while previewing. processFrame needs the
 * previewSize that start() writes, so start() must run first. For each listener a frame is
 * converted, center-cropped, decoded, checked against known codes, then size- and clarity-checked
 * before reaching processFrame, with the hint text advancing through scanStep 1 to 4.
 */
package scan;

import camera.params.Size2;

import android.app.Dialog;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import com.melnovel.melnovel.AppResources;

import app.calibrate.AddedCheckRunnable;
import app.calibrate.HintRunnable;
import app.calibrate.TakePicFragment;
import app.constants.KnownCodes;
import app.util.ClarityFilter;
import app.util.CodeLists;
import app.util.MatCollector;

import app.geometry.MarkerRatio;
import com.google.zxing.Result;
import app.scanner.ScanCallback;
import camera.listener.ErrorListener;
import app.events.EventHub;
import L4.ConnectTimeoutTask;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public final class CameraFrameProcessor implements ErrorListener {
    /**
     * Shared single-thread executor, so tasks submitted to it run one at a time in submission
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Three NV21-sized buffers, allocated once by the first start() and cycled between the camera
     * and processFrame.
     */
    public byte[][] previewBuffers;
    public final LinkedHashSet<ScanCallback> listeners = new LinkedHashSet<>();
    /**
     * Stays null until start() reads the camera parameters. processFrame throws if a frame
     * arrives before that.
     */
    public Size2 previewSize = null;
    /**
     * Controls whether processFrame hands buffers back to the camera. Once it is false, processed
     * buffers are dropped and no longer refilled.
     */
    public boolean previewing = false;
    public final Camera camera;

    public CameraFrameProcessor(Camera camera) {
        this.camera = camera;
    }

    // Runs the scan pipeline of every idle listener on one NV21 preview frame,
    // then hands the buffer back to the camera while previewing.
    public static void processFrame(CameraFrameProcessor processor, byte[] buffer) {
        int width;
        int height;
        Size2 previewSize = processor.previewSize;
        if (previewSize == null) {
            throw new IllegalStateException("previewSize is null. Frame was not added?");
        }
        width = previewSize.width;
        height = previewSize.height;
        // Every listener must be a TakePicFragment. The cast runs outside the try block, so a
        // failed cast ends the whole dispatch, and the buffer is not returned.
        Iterator<ScanCallback> iterator = processor.listeners.iterator();
        while (iterator.hasNext()) {
            TakePicFragment fragment = (TakePicFragment) iterator.next();
            // frameProcessing makes a busy fragment skip this frame instead of processing it
            // twice. The finally block clears the flag on every exit path, including the continue
            // statements.
            if (!fragment.frameProcessing) {
                fragment.frameProcessing = true;
                int size = fragment.pendingCount;
                // The collector tracks the intermediate Mats made for this frame.
                // Try-with-resources closes it even when a continue or an exception leaves the
                // block early.
                try (MatCollector collector = new MatCollector()) {
                    if (fragment.cameraReady && !fragment.focusRequested) {
                        Dialog scanDialog = fragment.scanDialog;
                        if (scanDialog != null && scanDialog.isShowing()) {
                            continue;
                        }
                        // Limits the pipeline to at least 500 ms after lastStepTime. Newer frames
                        // inside that window pass through untouched.
                        if (System.currentTimeMillis() - fragment.lastStepTime >= 500) {
                            fragment.activity.runOnUiThread(new ConnectTimeoutTask(fragment, 22));
                            if (fragment.zoomSteps != null) {
                                // Skips the frame when the sensor is available but not yet
                                // listening. The frame goes ahead when there is no sensor, or when
                                // the sensor is listening.
                                if (!((!fragment.sensorAvailable) || fragment.sensorListening)) {
                                    continue;
                                }
                                // pendingCount sizes the crop below, so a count of zero or less
                                // leaves nothing to scan.
                                if (size > 0) {
                                    Mat mat = fragment.frameMat;
                                    if (mat != null) {
                                        // Releases the previous frame's Mats before they are
                                        // replaced, so only the current frame's pair is held.
                                        mat.release();
                                    }
                                    mat = fragment.markerMat;
                                    if (mat != null) {
                                        mat.release();
                                    }
                                    // NV21 holds a full-height luma plane followed by half-height
                                    // interleaved chroma, hence height plus height/2 rows. For
                                    // 640x480 this gives 720 rows by 640 columns, which is 460800
                                    // bytes, matching the buffer.
                                    fragment.frameMat = new Mat((height / 2) + height, width, CvType.CV_8UC1);
                                    fragment.frameMat.put(0, 0, buffer);
                                    fragment.markerMat = new Mat(height, width, CvType.CV_8UC3);
                                    Imgproc.cvtColor(fragment.frameMat, fragment.markerMat, 93);
                                    // Works on a clone that the collector owns, so markerMat
                                    // itself is released only in the finally block.
                                    Mat markerMat = fragment.markerMat.clone();
                                    collector.track(markerMat);
                                    int centerX = markerMat.cols() / 2;
                                    int centerY = markerMat.rows() / 2;
                                    // The crop is centered and has a 16:9 shape derived from
                                    // pendingCount. With size 300, halfHeight = 300/1.5/2 = 100
                                    // and halfWidth = (100/9)*16 = 11*16 = 176. Integer division
                                    // trims the width slightly.
                                    int halfHeight = (int) ((((float) size) / 1.5f) / 2.0f);
                                    int halfWidth = (halfHeight / 9) * 16;
                                    // The bounds are clamped to 0 and to markerMat's cols()/rows(), so
                                    // the crop never leaves the frame. For centerY 240 and
                                    // halfHeight 100, the rows are 140 to 340.
                                    Mat cropped = markerMat.submat(Math.max(0, centerY - halfHeight), Math.min(markerMat.rows(), centerY + halfHeight), Math.max(0, centerX - halfWidth), Math.min(markerMat.cols(), centerX + halfWidth));
                                    collector.track(cropped);
                                    // Records the cropped size for the later marker-size check
                                    // against the decoded corners.
                                    MarkerRatio imageSize = new MarkerRatio(cropped.cols(), cropped.rows());
                                    Result result;
                                    Mat gray = new Mat();
                                    Imgproc.cvtColor(cropped, gray, 6);
                                    collector.track(gray);
                                    byte[] grayBytes = new byte[(gray.cols() * gray.rows())];
                                    gray.get(0, 0, grayBytes);
                                    // Makes a first decode attempt on the grayscale bytes.
                                    result = kotlin.reflect.d_2.d(gray.cols(), gray.rows(), grayBytes);
                                    if (result == null) {
                                        // If the first attempt finds nothing, gray is processed in
                                        // place and its bytes are copied into the same array for
                                        // one more attempt.
                                        Imgproc.equalizeHist(gray, gray);
                                        gray.get(0, 0, grayBytes);
                                        result = kotlin.reflect.d_2.d(gray.cols(), gray.rows(), grayBytes);
                                    }
                                    if (result != null) {
                                        int codeValid;
                                        // A decoded result moves the hint to step 1, even before
                                        // its text is validated.
                                        fragment.scanStep = 1;
                                        fragment.showHintText(fragment.getString(AppResources.string.kysdk_str_scan_two), fragment.scanStep);
                                        String text = result.getText();
                                        // Only texts of 2 to 31 characters are accepted. Anything
                                        // else posts AddedCheckRunnable to the UI thread and ends
                                        // processing of this result.
                                        if (text.length() < 2 || text.length() > 31) {
                                            text = null;
                                        }
                                        if (text == null) {
                                            fragment.activity.runOnUiThread(new AddedCheckRunnable(fragment));
                                            codeValid = 0;
                                        } else {
                                            codeValid = 1;
                                        }
                                        if (codeValid != 0) {
                                            int checkMarkerSize;
                                            text = result.getText();
                                            if (text.length() < 2 || text.length() > 31) {
                                                text = null;
                                            }
                                            if (text == null) {
                                                fragment.showErrorHint(fragment.getString(AppResources.string.kysdk_str_scan_hint_error));
                                                continue;
                                            }
                                            // The code comes from characters 2 to 4, so at least
                                            // six characters are required. For example, "AB123X"
                                            // yields "123".
                                            if (text.length() <= 5) {
                                                fragment.showErrorHint(fragment.getString(AppResources.string.kysdk_str_scan_hint_error));
                                                continue;
                                            }
                                            String code = text.substring(2, 5);
                                            // Unknown codes fall through to the error hint at the
                                            // end of this branch.
                                            if (CodeLists.isKnownCode(code)) {
                                                fragment.scanStep = 2;
                                                fragment.showHintText(fragment.getString(AppResources.string.kysdk_str_scan_three), fragment.scanStep);
                                                // With a flash, a true result from toggleTorch(code)
                                                // skips this frame. Without a flash, only codes
                                                // listed in KnownCodes.NAMES may continue.
                                                if (fragment.hasFlash) {
                                                    if (fragment.toggleTorch(code)) {
                                                        continue;
                                                    }
                                                } else if (!KnownCodes.NAMES.contains(code)) {
                                                    fragment.showErrorHint(fragment.getString(AppResources.string.kysdk_str_scan_error_no_flash));
                                                    continue;
                                                }
                                                fragment.scanStep = 3;
                                                fragment.showHintText(fragment.getString(AppResources.string.kysdk_str_scan_five), fragment.scanStep);
                                                // Result 0 continues the scan. Result 1 and result 2
                                                // each post a different hint. Any non-zero result
                                                // resets resultSent and stops here, and values other
                                                // than 0, 1 and 2 post no hint.
                                                checkMarkerSize = TakePicFragment.checkMarkerSize(result, imageSize);
                                                if (checkMarkerSize == 0) {
                                                    fragment.activity.runOnUiThread(new HintRunnable(fragment, 0));
                                                    // Cuts out the area within the decoded corners, then
                                                    // takes a fixed sub-region of it for the clarity
                                                    // test.
                                                    Mat warped = EventHub.cropToCorners(cropped, result.getResultPoints());
                                                    collector.track(warped);
                                                    Mat region = EventHub.crop(warped, 100, 300, 100, 100);
                                                    collector.track(region);
                                                    fragment.getContext();
                                                    // A clear region moves to step 4 and hands both the
                                                    // crop and the corner-cut image to processFrame. A
                                                    // blurred region shows hint 1 and asks for
                                                    // autofocus, so a later frame can try again.
                                                    if (ClarityFilter.isClear(code, region)) {
                                                        fragment.activity.runOnUiThread(new HintRunnable(fragment, 0));
                                                        fragment.scanStep = 4;
                                                        fragment.showHintText(fragment.getString(AppResources.string.kysdk_str_scan_check_background), fragment.scanStep);
                                                        fragment.processFrame(cropped, warped, code);
                                                    } else {
                                                        fragment.activity.runOnUiThread(new HintRunnable(fragment, 1));
                                                        fragment.requestAutoFocus();
                                                    }
                                                } else {
                                                    if (1 == checkMarkerSize) {
                                                        fragment.activity.runOnUiThread(new HintRunnable(fragment, 2));
                                                    } else if (2 == checkMarkerSize) {
                                                        fragment.activity.runOnUiThread(new HintRunnable(fragment, 3));
                                                    }
                                                    fragment.resultSent = false;
                                                }
                                            } else {
                                                fragment.showErrorHint(fragment.getString(AppResources.string.kysdk_str_scan_hint_error));
                                            }
                                        }
                                    } else {
                                        // No decode succeeded in either attempt. The error message
                                        // is picked from flashMode, and autofocus is requested for
                                        // later frames.
                                        fragment.showErrorHint(fragment.getString(com.google.common.util.concurrent.b_2.isTorchOn(fragment.cameraController) ? AppResources.string.kysdk_str_scan_hint_error_flash : AppResources.string.kysdk_str_scan_hint_no));
                                        fragment.requestAutoFocus();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed, so the remaining listeners still run
                    // and the buffer is still recycled.
                    Log.e("TakePicFragment", "processFrame Exception " + e);
                } finally {
                    Mat mat2 = fragment.frameMat;
                    if (mat2 != null) {
                        mat2.release();
                    }
                    mat2 = fragment.markerMat;
                    if (mat2 != null) {
                        mat2.release();
                    }
                    fragment.frameProcessing = false;
                }
            }
        }
        // The buffer goes back to the camera only while previewing. addCallbackBuffer failures are
        // printed rather than thrown.
        if (processor.previewing) {
            try {
                processor.camera.addCallbackBuffer(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void attach(TakePicFragment listener) {
        // Locks the set while adding. processFrame iterates the set without taking this lock.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final void start() {
        // A repeated start() while previewing does nothing.
        if (this.previewing) {
            return;
        }
        Log.i("PreviewStream1", "--------------------------------addFrameToBuffer------------------------------");
        Camera camera = this.camera;
        // Buffers are allocated and queued only on the first start(). Later starts reuse the
        // stored previewSize and only set the flag and the callback again.
        if (this.previewBuffers == null) {
            Camera.Parameters parameters = camera.getParameters();
            // 17 is Android's ImageFormat.NV21 constant. Any other preview format is rejected.
            if (parameters.getPreviewFormat() == 17) {
                Camera.Size size = parameters.getPreviewSize();
                int width = size.width;
                int height = size.height;
                this.previewSize = new Size2(width, height);
                // NV21 uses 12 bits per pixel, so 640x480 needs 12*307200/8 = 460800 bytes.
                int bufferSize = ImageFormat.getBitsPerPixel(17) * (width * height) / 8;
                this.previewBuffers = (byte[][]) Array.newInstance(byte.class, new int[]{3, bufferSize});
                for (int index = 0; index < 3; index++) {
                    // Three buffers are queued so the camera can fill one while others wait for
                    // processing.
                    camera.addCallbackBuffer(this.previewBuffers[index] = new byte[bufferSize]);
                }
            } else {
                throw new UnsupportedOperationException("Only NV21 preview format is supported");
            }
        }
        // The flag is set before the callback is registered, so the first delivered frame is
        // already recycled by processFrame.
        this.previewing = true;
        camera.setPreviewCallbackWithBuffer(new ResultUpdateTask(this));
    }

}
