/*
 * The state of a Matroska (EBML) extraction that the element handlers (TaskDispatcher
 * readIntegerElement, readBlock and startElement) read and write: the segment and cue positions,
 * the track being read and the registered tracks, and the block being read (its track, lacing
 * sizes, time and flags). The helpers check an element's context, scale timecodes, fill the
 * scratch buffer and write a block's samples to its track's output.
 */
package mkv;

import android.util.SparseArray;

import app.speech.ByteArrayBuffer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.LongArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import extractor.BufferedInput;

import java.util.Arrays;

public final class MkvExtractor {

    public final SparseArray<MkvTrack> tracks = new SparseArray<>();
    public final VarintReader varintReader = new VarintReader();
    public final ByteArrayBuffer scratch = new ByteArrayBuffer(4);
    public final ByteArrayBuffer seekEntryIdBytes = new ByteArrayBuffer(4);
    public final ByteArrayBuffer blockAdditionalData = new ByteArrayBuffer();
    public final boolean seekForCuesEnabled;
    public ExtractorOutput extractorOutput;

    public long segmentContentPosition = -1;
    public long segmentContentSize = -1;
    public long timecodeScale = C.TIME_UNSET;
    public long durationUs = C.TIME_UNSET;

    // Seek entry and cues.
    public int seekEntryId = -1;
    public long seekEntryPosition = -1;
    public boolean sentSeekMap;
    public boolean seekForCues;
    public long cuesContentPosition = -1;
    public LongArray cueTimesUs;
    public LongArray cueClusterPositions;
    public boolean seenClusterPosition;

    public MkvTrack currentTrack;

    // Block.
    public long clusterTimecodeUs = C.TIME_UNSET;
    public int blockState;
    public long blockTimeUs;
    public long blockDurationUs;
    public int blockSampleIndex;
    public int blockSampleCount;
    public int[] blockSampleSizes;
    public int blockTrackNumber;
    public int blockTrackNumberLength;
    public int blockFlags;
    public int blockAdditionalId;
    public boolean blockHasReferenceBlock;
    public long blockGroupDiscardPaddingNs;

    public MkvExtractor() {
        this(true);
    }

    public MkvExtractor(boolean seekForCuesEnabled) {
        this.seekForCuesEnabled = seekForCuesEnabled;
    }

    /** Throws unless a TrackEntry is being read. */
    public void assertInTrackEntry(int id) throws ParserException {
        if (currentTrack == null) {
            throw ParserException.createForMalformedContainer("Element " + id + " must be in a TrackEntry", null);
        }
    }

    /** Throws unless a Cues element is being read. */
    public void assertInCues(int id) throws ParserException {
        if (cueTimesUs == null || cueClusterPositions == null) {
            throw ParserException.createForMalformedContainer("Element " + id + " must be in a Cues", null);
        }
    }

    /** A timecode in the segment's timecode scale, in microseconds. */
    public long scaleTimecodeToUs(long unscaledTimecode) throws ParserException {
        if (timecodeScale == C.TIME_UNSET) {
            throw ParserException.createForMalformedContainer("Can't scale timecode prior to timecodeScale being set.", null);
        }
        return Util.scaleLargeTimestamp(unscaledTimecode, timecodeScale, 1000);
    }

    /** Reads into scratch until it holds requiredLength bytes; bytes already there are kept. */
    public void readScratch(BufferedInput input, int requiredLength) {
        if (scratch.limit >= requiredLength) {
            return;
        }
        if (scratch.data.length < requiredLength) {
            scratch.data = Arrays.copyOf(scratch.data, Math.max(scratch.data.length * 2, requiredLength));
        }
        input.readFully(scratch.data, scratch.limit, requiredLength - scratch.limit, false);
        scratch.limit = requiredLength;
    }

    /**
     * Writes one sample of size bytes (after the track's stripped header bytes, if any) to the
     * track's output; returns the sample's size as written.
     */
    public int writeSampleData(BufferedInput input, MkvTrack track, int size, boolean isBlockGroup) {
        int written = 0;
        byte[] stripped = track.sampleStrippedBytes;
        if (stripped != null) {
            track.output.sampleData(new ParsableByteArray(stripped), stripped.length);
            written += stripped.length;
        }
        ParsableByteArray sample = new ParsableByteArray(size);
        input.readFully(sample.getData(), 0, size, false);
        track.output.sampleData(sample, size);
        return written + size;
    }

    /** Ends the sample just written: its time, flags, size and the track's encryption data. */
    public void commitSampleToOutput(MkvTrack track, long timeUs, int flags, int size, int offset) {
        track.output.sampleMetadata(timeUs, flags, size, offset, track.cryptoData);
    }
}
