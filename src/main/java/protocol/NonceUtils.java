/*
 * Request method names for the Digest authorization CheckoutQueueManager.buildAuthHeader builds:
 * HA2 is the digest of method name:uri, so the method code is turned back into its RTSP name.
 */
package protocol;

public final class NonceUtils {
    private NonceUtils() {
    }

    public static String methodName(int method) {
        switch (method) {
            case 1:
                return "ANNOUNCE";
            case 2:
                return "DESCRIBE";
            case 3:
                return "GET_PARAMETER";
            case 4:
                return "OPTIONS";
            case 5:
                return "PAUSE";
            case 6:
                return "PLAY";
            case 7:
                return "PLAY_NOTIFY";
            case 8:
                return "RECORD";
            case 9:
                return "REDIRECT";
            case 10:
                return "SETUP";
            case 11:
                return "SET_PARAMETER";
            case 12:
                return "TEARDOWN";
            default:
                throw new IllegalStateException();
        }
    }
}
