/*
 * The HTTP service the project's retrofit form (ScanResultHandler.createApi) makes a proxy of.
 */
package network;

public interface NetworkApi {
}
