/*
 * String helper of the live-stream log: starts a builder with the event name.
 */
package strings;

public final class LiveStatusMachine {
    public static StringBuilder builderOf(String head) {
        return new StringBuilder(head);
    }
}
