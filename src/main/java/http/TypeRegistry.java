/*
 * Factory of the HTTP calls a Retrofit instance (device.ble.ScanResultHandler) makes; HttpClient
 * is the one the project builds.
 */
package http;

public interface TypeRegistry {
}
