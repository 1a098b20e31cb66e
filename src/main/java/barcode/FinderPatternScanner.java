/*
 * Finds a horizontal bar pattern, given as relative run widths, in a bit matrix and returns the
 * four corners of the region where it repeats across rows. findCornerPoints searches rows for a
 * first match and extends it up and down with findRowPattern. findRowPattern scores each candidate
 * window of runs with patternMismatch against a 0.42 threshold. The counters array is shared
 * scratch space that findRowPattern overwrites on every call.
 */
package barcode;

import com.google.zxing.ResultPoint;

import b4.BitMatrix;

import java.util.Arrays;

public abstract class FinderPatternScanner {
    public static final int[] emptyPattern1 = new int[0];
    public static final int[] emptyPattern2 = new int[0];
    public static final int[] emptyPattern3 = new int[0];
    public static final int[] emptyPattern4 = new int[0];
    public static final int[] emptyPattern5 = new int[0];

    /**
     * Returns the start and end x of the top matching row, then those of the bottom matching row.
     * It returns all nulls when no row matches or the match spans fewer than minRows rows.
     */
    public static ResultPoint[] findCornerPoints(BitMatrix matrix, int height, int width, int startRow, int startColumn, int minRows, int[] pattern) {
        int found;
        ResultPoint[] resultPoints = new ResultPoint[4];
        int y = startRow;
        // counters is sized from pattern, so patternMismatch can index both arrays alike.
        int[] counters = new int[pattern.length];
        int[] cur = null;
        while (true) {
            if (y >= height) {
                found = 0;
                break;
            }
            int[] tmp = findRowPattern(matrix, startColumn, y, width, pattern, counters);
            if (tmp != null) {
                cur = tmp;
                // extend the match upwards while the pattern keeps matching
                while (true) {
                    int lastY = y - 1;
                    if (lastY < 0 || (tmp = findRowPattern(matrix, startColumn, lastY, width, pattern, counters)) == null) {
                        break;
                    }
                    y = lastY;
                    cur = tmp;
                }
                resultPoints[0] = new ResultPoint(cur[0], y);
                resultPoints[1] = new ResultPoint(cur[1], y);
                found = 1;
                break;
            }
            // Rows are probed every fifth row until the first hit. The exact top edge is then
            // found by walking upward one row at a time.
            y += 5;
        }
        int y2 = y + 1;
        if (found != 0) {
            int padding = 0;
            int[] lastRange = cur;
            // follow the pattern downwards, tolerating a limited number of missed rows
            for (; y2 < height; y2++) {
                int[] tmpRange = findRowPattern(matrix, lastRange[0], y2, width, pattern, counters);
                // A row continues the match only if both its start and its end lie within 4 pixels
                // of the previous matched row. The search begins at the previous start column.
                if (tmpRange != null && Math.abs(lastRange[0] - tmpRange[0]) < 5 && Math.abs(lastRange[1] - tmpRange[1]) < 5) {
                    lastRange = tmpRange;
                    padding = 0;
                } else {
                    // Misses are counted in padding and reset on each hit. The loop quits on the
                    // 27th consecutive miss, because a padding of 26 fails this check.
                    if (padding > 25) {
                        break;
                    }
                    padding++;
                }
            }
            // Backs up over the trailing misses to the last matching row. Example: with the last
            // match at row 40, misses on rows 41 to 66 make padding 26; the miss at row 67 breaks
            // with y2 at 67, and 67 - 27 gives 40.
            y2 -= padding + 1;
            resultPoints[2] = new ResultPoint(lastRange[0], y2);
            resultPoints[3] = new ResultPoint(lastRange[1], y2);
        }
        // y is the top row, so y2 - y is the height in rows. For example, a top of 10, a bottom of
        // 40 and minRows 35 clear all four points. With no match, the points are already null.
        if (y2 - y < minRows) {
            Arrays.fill(resultPoints, null);
        }
        return resultPoints;
    }

    public static int[] findRowPattern(BitMatrix matrix, int column, int row, int width, int[] pattern, int[] counters) {
        // Counters are zeroed on each call. Runs alternate, starting with set pixels, and a full
        // window holds patternLength runs.
        Arrays.fill(counters, 0, counters.length, 0);
        int start = column;
        int blacks = 0;
        // If the starting pixel is set, the start moves left by at most three pixels, and never
        // past column 0, to take in the beginning of that run.
        while (matrix.get(start, row) && start > 0) {
            if (blacks >= 3) {
                break;
            }
            start--;
            blacks++;
        }
        int x = start;
        int counterPosition = 0;
        boolean isWhite = false;
        int patternLength = pattern.length;
        for (; x < width; x++) {
            if (matrix.get(x, row) != isWhite) {
                counters[counterPosition]++;
            } else {
                if (counterPosition == patternLength - 1) {
                    // A full window that is close enough returns start and x, where x is the first
                    // pixel after the last run.
                    if (patternMismatch(counters, pattern) < 0.42f) {
                        return new int[]{start, x};
                    }
                    // Otherwise the window slides by two runs, one set and one unset, so it still
                    // begins with a set run. start advances by their combined width.
                    start += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        // A window still open at the end of the row is scored too; it ends at the last pixel, x -
        // 1.
        if (counterPosition == patternLength - 1 && patternMismatch(counters, pattern) < 0.42f) {
            return new int[]{start, x - 1};
        }
        return null;
    }

    /**
     * Returns the total deviation per pixel after scaling the pattern to the observed width. It
     * returns infinity when the runs are narrower than the pattern units, or when any single run
     * strays by more than 0.8 of a unit. Example: pattern {1,1,1} and counters {4,2,3} give a unit
     * of 3 and a limit of 2.4; the deviations 1, 1 and 0 give 2/9 ≈ 0.22, which passes the 0.42
     * test.
     */
    public static float patternMismatch(int[] counters, int[] pattern) {
        int numCounters = counters.length;
        int total = 0;
        int patternLength = 0;
        for (int index = 0; index < numCounters; index++) {
            total += counters[index];
            patternLength += pattern[index];
        }
        if (total < patternLength) {
            return Float.POSITIVE_INFINITY;
        }
        float totalWidth = total;
        float unitBarWidth = totalWidth / patternLength;
        float maxIndividualVariance = unitBarWidth * 0.8f;
        float totalVariance = 0.0f;
        int position = 0;
        while (position < numCounters) {
            float scaledPattern = pattern[position] * unitBarWidth;
            float counter = counters[position];
            float addend = counter > scaledPattern ? counter - scaledPattern : scaledPattern - counter;
            if (addend > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += addend;
            position++;
        }
        return totalVariance / totalWidth;
    }
}
