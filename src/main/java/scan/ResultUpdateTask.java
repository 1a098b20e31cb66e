/*
 * Preview callback of CameraFrameProcessor: queues each filled preview buffer on the processor's
 * single-thread executor, where it is scanned while previewing or handed back to the camera.
 */
package scan;

import android.hardware.Camera;

import app.log.DispatchRunnable;

public final class ResultUpdateTask implements Camera.PreviewCallback {

    public final CameraFrameProcessor processor;

    public ResultUpdateTask(CameraFrameProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Type 18 is none of DispatchRunnable's numbered jobs, so it runs the frame branch.
        CameraFrameProcessor.executor.execute(new DispatchRunnable(processor, 18, data));
    }
}
