/*
 * Keys of the hints a ScanDecoder is configured with.
 */
package app.barcode;

public enum DecodeHint {
    /** The list of code formats to look for. */
    POSSIBLE_FORMATS
}
