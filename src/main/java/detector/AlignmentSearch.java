/*
 * The search window for a QR alignment pattern (zxing's AlignmentPatternFinder in the project's
 * form): the caller scans its rows for 1:1:1 black-white-black runs; isCrossPattern tests a run
 * against the module size, and checkCandidate confirms it across the column, returning a pattern
 * seen twice, or keeping a first sighting in candidates.
 */
package detector;

import b4.BitMatrix;

import java.util.ArrayList;

public final class AlignmentSearch {

    public final BitMatrix matrix;
    public final ArrayList<AlignmentMark> candidates;
    public final int startX;
    public final int startY;
    public final int width;
    public final int height;
    public final float moduleSize;
    private final int[] crossCheckStateCount;

    public AlignmentSearch(BitMatrix image, int startX, int startY, int width, int height, float moduleSize) {
        this.matrix = image;
        this.candidates = new ArrayList<>(5);
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        this.moduleSize = moduleSize;
        this.crossCheckStateCount = new int[3];
    }

    /** Whether each of the three runs is within half a module of the module size. */
    public boolean isCrossPattern(int[] stateCount) {
        float maxVariance = moduleSize / 2.0f;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(moduleSize - stateCount[i]) >= maxVariance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Confirms a row run ending at column j of row i along its column. A pattern already among the
     * candidates is returned, averaged with this sighting; a new one is added and null returned.
     */
    public AlignmentMark checkCandidate(int i, int j, int[] stateCount) {
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
        float centerJ = centerFromEnd(stateCount, j);
        float centerI = crossCheckVertical(i, (int) centerJ, 2 * stateCount[1], stateCountTotal);
        if (!Float.isNaN(centerI)) {
            float estimatedModuleSize = (stateCount[0] + stateCount[1] + stateCount[2]) / 3.0f;
            for (AlignmentMark center : candidates) {
                if (center.aboutEquals(estimatedModuleSize, centerI, centerJ)) {
                    return center.combineEstimate(centerI, centerJ, estimatedModuleSize);
                }
            }
            candidates.add(new AlignmentMark(centerJ, centerI, estimatedModuleSize));
        }
        return null;
    }

    private static float centerFromEnd(int[] stateCount, int end) {
        return (end - stateCount[2]) - stateCount[1] / 2.0f;
    }

    /** The row of the run's centre along column centerJ, or NaN when the column does not match. */
    private float crossCheckVertical(int startI, int centerJ, int maxCount, int originalStateCountTotal) {
        int maxI = matrix.height;
        int[] stateCount = crossCheckStateCount;
        stateCount[0] = 0;
        stateCount[1] = 0;
        stateCount[2] = 0;

        // up from the centre
        int i = startI;
        while (i >= 0 && matrix.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i--;
        }
        if (i < 0 || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (i >= 0 && !matrix.get(centerJ, i) && stateCount[0] <= maxCount) {
            stateCount[0]++;
            i--;
        }
        if (stateCount[0] > maxCount) {
            return Float.NaN;
        }

        // down from the centre
        i = startI + 1;
        while (i < maxI && matrix.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i++;
        }
        if (i == maxI || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (i < maxI && !matrix.get(centerJ, i) && stateCount[2] <= maxCount) {
            stateCount[2]++;
            i++;
        }
        if (stateCount[2] > maxCount) {
            return Float.NaN;
        }

        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
        if (5 * Math.abs(stateCountTotal - originalStateCountTotal) >= 2 * originalStateCountTotal) {
            return Float.NaN;
        }
        return isCrossPattern(stateCount) ? centerFromEnd(stateCount, i) : Float.NaN;
    }
}
