/*
 * One media source of a playlist: its uid, the index of its first window in the playlist and the
 * periods created from it so far.
 */
package player;

import java.util.ArrayList;
import java.util.List;

public final class SourceHolder {

    public final Object uid;
    public final List periods = new ArrayList();
    public int indexOffset;

    public SourceHolder(Object uid) {
        this.uid = uid;
    }
}
