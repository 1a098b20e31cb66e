/*
 * Result of a downloadable-font query: the provider's status code and the fonts it returned
 * (a FontFileEntry[], null when the provider gave none).
 * RecognitionManager also keeps one as the packet log of a static ECG capture: output is the
 * ObjectOutputStream of the capture's .dat file, maxSeq the highest packet sequence written.
 * Built from a DispatchingReceiver and an adapter state it is the worker task that hands the new
 * Bluetooth adapter state (status) to the receiver's BleSystem.
 */
package app.room;

import app.prefs.SP;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import storage.EcgFiles;

public class FontFamilyResult implements app.logging.Callback2 {
    public int status;
    public Object fonts;
    public int maxSeq;
    public Object output;

    public FontFamilyResult() {
    }

    public FontFamilyResult(app.receiver.DispatchingReceiver receiver, int adapterState) {
        this.output = receiver;
        this.status = adapterState;
    }

    @Override
    public void invoke() {
        ((app.ble.handler.BleSystem) ((app.receiver.DispatchingReceiver) output).target).onBleStateChanged(status);
    }

    /**
     * Transport-stream role: the payload reader for an elementary stream of the given type. The
     * project registers no elementary-stream readers, so every type is unsupported and gets null,
     * which the PMT reader records as a PID without a reader.
     */
    public ts.TsPayloadReader createReader(int streamType, com.pelverex.ai.service.WorkerHolder esInfo) {
        return null;
    }

    /** Opens the packet log of the capture started at STATIC_TKTM, once. */
    public void ensureOpen() throws IOException {
        if (output == null) {
            long startTime = SP.instance.getLong("STATIC_TKTM", System.currentTimeMillis());
            output = new ObjectOutputStream(new FileOutputStream(EcgFiles.sourceFile(String.valueOf(startTime))));
        }
    }
}
