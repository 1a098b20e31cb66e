/*
 * Project section payload reader: receives whole table sections of a transport stream. e is
 * called once with the stream's timestamp adjuster, output and track id generator, d with each
 * section's bytes.
 */
package e1;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public interface y_2 {
    void e(TimestampAdjuster timestampAdjuster, ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator);

    void d(ParsableByteArray data);
}
