/*
 * Program map table (PMT) reader of the TS extractor: registered
 * by the program association reader for the PID b of one program, it reads that program's map
 * section (ISO/IEC 13818-1, table id 2) and records each elementary stream's PID and stream type
 * in the reader state a. Once read, one fewer map is outstanding, and outside HLS mode the map's
 * own reader is unregistered.
 */
package P1;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import e1.B_2;
import e1.y_2;

public final class PmtReader implements y_2 {
    public final B_2 a;
    public final int b;

    public PmtReader(B_2 reader, int pid) {
        a = reader;
        b = pid;
    }

    @Override
    public void e(TimestampAdjuster timestampAdjuster, ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {
    }

    @Override
    public void d(u_2 data) {
        if (data.s() != 0x02) {
            return;
        }
        // Section length, program number, version and the two section numbers.
        data.E(7);
        data.x(); // reserved bits and PCR PID
        int programInfoLength = data.x() & 0x0FFF;
        data.E(programInfoLength);
        while (data.a() >= 5) {
            int streamType = data.s();
            int elementaryPid = data.x() & 0x1FFF;
            int esInfoLength = data.x() & 0x0FFF;
            if (data.a() < esInfoLength) {
                break;
            }
            data.E(esInfoLength);
            a.g.put(elementaryPid, streamType);
        }
        if (a.l > 0) {
            a.l--;
        }
        if (a.a != 2) {
            a.f.remove(b);
        }
    }
}
