package sytafen.com.google.gson.internal;

public interface ObjectConstructor {
}
