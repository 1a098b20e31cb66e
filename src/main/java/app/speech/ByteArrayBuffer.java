package app.speech;

public class ByteArrayBuffer {
}
