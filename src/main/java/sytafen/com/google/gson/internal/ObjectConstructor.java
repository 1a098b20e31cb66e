/*
 * Creates a new instance of a type for the JSON reader.
 */
package sytafen.com.google.gson.internal;

public interface ObjectConstructor {
    Object construct();
}
