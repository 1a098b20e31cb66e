package sytafen.com.google.zxing;

public class ChecksumException extends Exception {
}
