/*
 * Turns the text form of an id into the id.
 */
package ids;

import java.util.UUID;

public final class IdFactory {

    private IdFactory() {
    }

    public static UUID fromString(String text) {
        return UUID.fromString(text);
    }
}
