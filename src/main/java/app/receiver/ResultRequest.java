/*
 * A request for a result, carrying its payload.
 */
package app.receiver;

public class ResultRequest {
    public Object payload;
}
