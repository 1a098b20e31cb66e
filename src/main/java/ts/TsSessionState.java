/*
 * State of one transport-stream extraction that the section readers share: the mode (1 single
 * program, 2 HLS, others multi-program), the timestamp controllers, the registered PIDs and stream
 * types, the payload readers by PID, the reader factory and the output whose tracks end once all
 * expected PMT sections are read.
 */
package ts;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import app.room.FontFamilyResult;

import extractor.DecoderListener;

import java.util.ArrayList;
import java.util.List;

public final class TsSessionState {
    public int mode;
    public List controllers = new ArrayList();
    public int remainingPmtCount;
    public int pcrPid;
    public FontFamilyResult readerFactory;
    public TsPayloadReader metadataReader;
    public DecoderListener output;
    public SparseBooleanArray trackIds = new SparseBooleanArray();
    public SparseBooleanArray trackPids = new SparseBooleanArray();
    public SparseArray payloadReaders = new SparseArray();
    public boolean tracksEnded;
}
