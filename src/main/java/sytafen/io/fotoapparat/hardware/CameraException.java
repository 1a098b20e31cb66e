package sytafen.io.fotoapparat.hardware;

public class CameraException extends RuntimeException {
}
