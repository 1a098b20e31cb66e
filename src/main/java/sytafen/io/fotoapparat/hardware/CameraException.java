/*
 * A failure of the camera hardware (opening, configuring or capturing).
 */
package sytafen.io.fotoapparat.hardware;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }

    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}
