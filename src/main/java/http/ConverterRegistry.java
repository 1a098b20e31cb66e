/*
 * The base URL a Retrofit instance (device.ble.ScanResultHandler) resolves its endpoints against;
 * ParsedUrl is the parsed form.
 */
package http;

public abstract class ConverterRegistry {
}
