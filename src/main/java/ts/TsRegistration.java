/*
 * One DVB subtitle entry of a PMT descriptor (tag 89): its language and the four bytes that
 * follow it (composition and ancillary page ids).
 */
package ts;

public final class TsRegistration {
    public final String language;
    public final byte[] initializationData;

    public TsRegistration(String language, byte[] initializationData) {
        this.language = language;
        this.initializationData = initializationData;
    }
}
