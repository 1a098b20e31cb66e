/*
 * Receives the response to one queued ECG command.
 */
package callback;

import listener.ResponseListener;

public interface CommandCallback extends ResponseListener {
}
