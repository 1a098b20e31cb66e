/*
 * Program map table (PMT) reader of the TS extractor: registered
 * by the program association reader for the PID b of one program, it reads that program's map
 * section (ISO/IEC 13818-1, table id 2) and records each elementary stream's PID and stream type
 * in the reader state a. Once read, one fewer map is outstanding, and outside HLS mode the map's
 * own reader is unregistered.
 */
package P1;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import e1.TsExtractorState;

public final class PmtReader implements SectionPayloadReader {
    public final TsExtractorState a;
    public final int b;

    public PmtReader(TsExtractorState reader, int pid) {
        a = reader;
        b = pid;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {
    }

    @Override
    public void consume(ParsableByteArray data) {
        if (data.readUnsignedByte() != 0x02) {
            return;
        }
        // Section length, program number, version and the two section numbers.
        data.skipBytes(7);
        data.readUnsignedShort(); // reserved bits and PCR PID
        int programInfoLength = data.readUnsignedShort() & 0x0FFF;
        data.skipBytes(programInfoLength);
        while (data.bytesLeft() >= 5) {
            int streamType = data.readUnsignedByte();
            int elementaryPid = data.readUnsignedShort() & 0x1FFF;
            int esInfoLength = data.readUnsignedShort() & 0x0FFF;
            if (data.bytesLeft() < esInfoLength) {
                break;
            }
            data.skipBytes(esInfoLength);
            a.streamTypes.put(elementaryPid, streamType);
        }
        if (a.remainingProgramMaps > 0) {
            a.remainingProgramMaps--;
        }
        if (a.mode != 2) {
            a.payloadReaders.remove(b);
        }
    }
}
