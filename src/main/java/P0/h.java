/*
 * Project player constants (ExoPlayer's C in the project's form): a is the nil UUID, the scheme of
 * a session that has none.
 */
package P0;

import java.util.UUID;

public final class h {

    public static final UUID a = new UUID(0L, 0L);

    private h() {
    }
}
