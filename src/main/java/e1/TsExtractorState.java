/*
 * Project transport-stream reader state (the TS extractor's shared tables in the project's form):
 * mode is 2 for HLS, where the program table reader stays registered; payloadReaders holds the
 * payload reader registered for each PID, streamTypes the stream type of each elementary PID found
 * in a program map, and remainingProgramMaps the number of program maps still to read.
 */
package e1;

import android.util.SparseArray;
import android.util.SparseIntArray;

public final class TsExtractorState {
    public final int mode;
    public final SparseArray<Object> payloadReaders = new SparseArray<>();
    public final SparseIntArray streamTypes = new SparseIntArray();
    public int remainingProgramMaps;

    public TsExtractorState(int mode) {
        this.mode = mode;
    }
}
