/*
 * Protocol version written on a request line.
 */
package app.shared;

public enum HttpVersion {
    HTTP_1_0,
    HTTP_1_1
}
