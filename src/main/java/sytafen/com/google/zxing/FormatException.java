package sytafen.com.google.zxing;

public class FormatException extends Exception {
}
