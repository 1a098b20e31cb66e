/*
 * Project transport-stream reader state (the TS extractor's shared tables in the project's form):
 * a is the mode (2 for HLS, where the program table reader stays registered), f the payload reader
 * registered for each PID, g the stream type of each elementary PID found in a program map, and l
 * the number of program maps still to read.
 */
package e1;

import android.util.SparseArray;
import android.util.SparseIntArray;

public final class B_2 {
    public final int a;
    public final SparseArray<Object> f = new SparseArray<>();
    public final SparseIntArray g = new SparseIntArray();
    public int l;

    public B_2(int mode) {
        a = mode;
    }
}
