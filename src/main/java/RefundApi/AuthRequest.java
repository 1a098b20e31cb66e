/*
 * User name and password taken from a stream URL, as CheckoutQueueManager.buildAuthHeader puts
 * them into a Basic or Digest authorization header.
 */
package RefundApi;

public final class AuthRequest {
    public final String username;
    public final String password;

    public AuthRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
