/*
 * A connection request handed to the GATT handler as a message object.
 */
package app.request;

public class Request {
}
