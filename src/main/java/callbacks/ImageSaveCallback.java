/*
 * Receives a complete JPEG assembled from BLE image packets and hands it to the image recognition
 * handler to save (kind 28, the only kind BleEventForwarder builds).
 */
package callbacks;

import com.pelverex.ai.service.ImageRecognitionBleHandler;

import java.util.function.Consumer;

public final class ImageSaveCallback implements Consumer<byte[]> {
    public final int kind;
    public final ImageRecognitionBleHandler handler;

    public ImageSaveCallback(ImageRecognitionBleHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void accept(byte[] imageData) {
        this.handler.saveImage(imageData);
    }
}
