package sytafen.com.google.zxing;

public class NotFoundException extends Exception {
}
