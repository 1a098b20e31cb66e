/*
 * The signal passed to ResponseHandler.handleSignal; the base handler ignores it.
 */
package u5;

public class AiEarphoneDeviceManager {
}
