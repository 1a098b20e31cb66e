/*
 * Comparator whose order is chosen by the kind fixed at construction. Kind 4 orders fuzzy-match
 * candidates best first (higher score, then smaller edit distance); kind 5 orders LyricLine rows
 * by their start time, earliest first.
 */
package comparators;

import com.pelverex.ai.service.MatchCandidate;
import com.pelverex.ai.util.LyricLine;

import java.util.Comparator;

public final class SelectorComparator implements Comparator {
    public final int kind;

    public SelectorComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 4: {
                MatchCandidate a = (MatchCandidate) first;
                MatchCandidate b = (MatchCandidate) second;
                int byScore = Float.compare(b.score, a.score);
                return byScore != 0 ? byScore : Integer.compare(a.distance, b.distance);
            }
            default:
                return Integer.compare(((LyricLine) first).timeMs, ((LyricLine) second).timeMs);
        }
    }
}
