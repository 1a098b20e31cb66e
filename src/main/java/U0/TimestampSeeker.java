/*
 * Timestamp seeker of a binary-search seeker (BinarySearchSeeker.TimestampSeeker is protected):
 * searchForTimestamp looks for the target timestamp near the input's current position, and
 * onSeekFinished is told when the seek is over.
 */
package U0;

import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public interface TimestampSeeker {
    BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetTimestamp) throws IOException;

    default void onSeekFinished() {
    }
}
