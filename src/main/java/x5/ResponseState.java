/*
 * The state a ResponseHandler creates (createState) and is asked to support (supports).
 */
package x5;

public class ResponseState {
}
