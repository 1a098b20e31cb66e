/*
 * Tracks a transfer split into a known number of pieces: which indices have arrived, their buffers
 * and lengths, and how many are done. allocate must be called before use; reset returns to the
 * idle state, where pieceCount is 0 and every array is null.
 */
package com.pelverex.ai;

import java.util.ArrayList;
import java.util.Arrays;

public final class PieceTracker {
    public final MainActivity owner;
    public byte[] data;
    public int completedCount;
    public int pieceCount;
    public byte[][] pieceBuffers;
    public boolean[] pieceDone;
    public int[] pieceLengths;

    public PieceTracker(MainActivity owner) {
        this.owner = owner;
    }

    /**
     * Returns the indices not yet marked done, in ascending order, as boxed Integers. For example,
     * after allocate(3) with only pieceDone[1] true, it returns [0, 2]. With pieceCount 0 the loop
     * never reads the arrays, so it is safe after reset.
     */
    public final ArrayList pendingIndices() {
        ArrayList list = new ArrayList<>();
        for (int i = 0; i < pieceCount; i++) {
            if (!pieceDone[i]) {
                list.add(i);
            }
        }
        return list;
    }

    // True while pieces are expected and not all of them have arrived
    public final boolean isComplete() {
        // Example: 4 expected and 2 completed gives true; 4 completed gives false; with nothing
        // allocated (count 0) it is always false.
        return pieceCount > 0 && completedCount < pieceCount;
    }

    /**
     * Starts a new transfer of count pieces, dropping any previous arrays and assembled data, with
     * every piece marked pending and its length set to 0.
     */
    public final void allocate(int count) {
        pieceCount = count;
        data = null;
        pieceBuffers = new byte[count][];
        pieceLengths = new int[count];
        pieceDone = new boolean[count];
        completedCount = 0;
        Arrays.fill(pieceDone, false);
        Arrays.fill(pieceLengths, 0);
    }

    /**
     * Clears everything; pieceCount drops to 0 first in effect, so readers that check the count
     * never index into the nulled arrays.
     */
    public final void reset() {
        pieceCount = 0;
        data = null;
        pieceBuffers = null;
        pieceLengths = null;
        pieceDone = null;
        completedCount = 0;
    }
}
