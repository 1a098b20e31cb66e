/*
 * A Subtitle with one fixed list of cues and a single event at time 0, its behaviour picked by
 * kind. Kind 0 shows the cues at every time and reports no next event; kind 1 shows them only from
 * time 0 on and reports index 0 to earlier times.
 */
package F1;

import C1.Subtitle;

import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FixedCuesSubtitle implements Subtitle {

    public final List cues;

    public final int kind;

    public FixedCuesSubtitle(List cues) {
        this.kind = 0;
        this.cues = cues;
    }

    /**
     * Chosen over the List constructor only when the argument's static type is ArrayList;
     * PgsDecoder passes a List and so gets kind 0.
     */
    public FixedCuesSubtitle(ArrayList list) {
        this.kind = 1;
        this.cues = Collections.unmodifiableList((List<?>) list);
    }

    @Override
    public final List C(long atTime) {
        switch (kind) {
            default:
                return (atTime >= 0L) ? this.cues : Collections.emptyList();
            case 0:
                return this.cues;
        }
    }

    @Override
    public final long v(int atIndex) {
        long time = 0;
        switch (kind) {
            case 0:
                time = 0L;
                break;
            default:
                // Kind 1 has only event index 0; any other index makes checkArgument throw.
                Assertions.checkArgument(atIndex == 0);
                time = 0L;
                break;
        }
        return time;
    }

    @Override
    public final int H() {
        switch (kind) {
            default:
                return 1;
            case 0:
                return 1;
        }
    }

    @Override
    public final int e(long atTime) {
        int r1 = -1;
        switch (kind) {
            default:
                // With no break this falls through to case 0, so e(-5) gives 0 and e(0) gives -1.
                if (atTime < 0) {
                    r1 = 0;
                }
            case 0:
                break;
        }
        return r1;
    }
}
